package eu.elderex.launcher.settings

import eu.elderex.launcher.ui.settings.GestureAction

/**
 * The rows, resolved.
 */
internal data class GestureSettingsState(
    val accessibilityGranted: Boolean? = null,
    val actions: Map<GestureSlot, GestureAction> = emptyMap(),
    val resolvedApps: List<AppEntity?> = emptyList(),
)
