/*
 * Serializable navigation key that identifies the gesture settings screen.
 */
package eu.elderex.launcher.settings

import androidx.navigation3.runtime.NavKey

import kotlinx.serialization.Serializable

@Serializable data object GesturesSettingsRoute : NavKey
