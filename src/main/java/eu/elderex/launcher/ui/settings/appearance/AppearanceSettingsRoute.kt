/*
 * Serializable singleton navigation key for the appearance settings screen; it carries no
 * arguments.
 */
package eu.elderex.launcher.ui.settings.appearance

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object AppearanceSettingsRoute : NavKey
