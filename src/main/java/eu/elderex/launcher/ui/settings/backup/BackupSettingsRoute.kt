/*
 * Defines the serializable navigation key for the backup settings destination.
 */
package eu.elderex.launcher.ui.settings.backup

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object BackupSettingsRoute : NavKey
