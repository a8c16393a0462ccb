/*
 * Navigation key for the search settings screen, serializable for back-stack saving.
 */
package eu.elderex.launcher.ui.settings.search

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object SearchSettingsRoute : NavKey
