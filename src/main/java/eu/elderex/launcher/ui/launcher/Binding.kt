package eu.elderex.launcher.ui.launcher

import eu.elderex.launcher.ui.launcher.apps.AppEntry
import eu.elderex.launcher.ui.settings.GestureAction

/** A bound action plus the app a `Launch` action resolves to (null otherwise). */
data class Binding(val action: GestureAction, val app: AppEntry?)
