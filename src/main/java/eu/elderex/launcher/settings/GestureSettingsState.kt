package eu.elderex.launcher.settings

import eu.elderex.launcher.ui.launcher.GestureSlot
import eu.elderex.launcher.ui.launcher.apps.AppEntry
import eu.elderex.launcher.ui.settings.GestureAction

/**
 * The rows, resolved.
 */
data class GestureSettingsState(
    val accessibilityGranted: Boolean? = null,
    val actions: Map<GestureSlot, GestureAction> = emptyMap(),
    val resolvedApps: List<AppEntry> = emptyList(),
)
