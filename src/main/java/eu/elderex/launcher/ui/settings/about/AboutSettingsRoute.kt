/*
 * Serializable singleton navigation key for the about settings screen; it carries no arguments.
 */
package eu.elderex.launcher.ui.settings.about

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object AboutSettingsRoute : NavKey
