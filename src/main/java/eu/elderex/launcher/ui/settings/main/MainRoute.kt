/*
 * Navigation key for the main settings screen, serializable for back-stack saving.
 */
package eu.elderex.launcher.ui.settings.main

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object MainRoute : NavKey
