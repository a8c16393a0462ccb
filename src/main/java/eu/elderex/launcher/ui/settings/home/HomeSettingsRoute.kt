/*
 * Navigation key for the home settings screen, serializable for back-stack saving.
 */
package eu.elderex.launcher.ui.settings.home

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object HomeSettingsRoute : NavKey
