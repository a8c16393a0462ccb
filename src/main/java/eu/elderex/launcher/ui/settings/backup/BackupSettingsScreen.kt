/*
 * Shows the backup settings page: an info note and a group with two entries, one to create a
 * backup and one to restore from a file. Clicks only change local state. CreateBackup and
 * RestoreBackup, composed after the page, read that state and clear it through their onDismiss
 * callbacks. Restore goes through the system document picker, and the Uri it returns becomes the
 * pending restore.
 */
package eu.elderex.launcher.ui.settings.backup

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import eu.elderex.launcher.R
import eu.elderex.launcher.backup.CreateBackup
import eu.elderex.launcher.backup.RestoreBackup
import eu.elderex.launcher.design.InlineNote
import eu.elderex.launcher.settings.kit.Setting
import eu.elderex.launcher.settings.kit.SettingsGroup
import eu.elderex.launcher.settings.kit.SettingsPage

@Composable
fun BackupSettingsScreen() {
  // Null means no restore is pending. A non-null value stays with RestoreBackup until its
  // dismissal sets it back to null.
  var pendingRestore by remember { mutableStateOf<Uri?>(null) }
  var pendingBackup by remember { mutableStateOf(false) }

  // If the user cancels the picker, the callback gets null, so nothing is pending.
  val launcher =
      rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        pendingRestore = uri
      }

  SettingsPage(title = stringResource(R.string.settings_page_backup)) {
    item {
      InlineNote(
          message = stringResource(R.string.preference_backup_summary),
          icon = R.drawable.info_24px,
          modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
      )
    }

    item {
      SettingsGroup(title = stringResource(R.string.settings_page_backup)) {
        Setting(
            title = stringResource(R.string.preference_backup),
            summary = stringResource(R.string.preference_backup_summary),
            icon = R.drawable.settings_backup_restore_24px,
            onClick = { pendingBackup = true },
        )

        Setting(
            title = stringResource(R.string.preference_restore),
            summary = stringResource(R.string.preference_restore_summary),
            icon = R.drawable.folder_zip_24px,
            onClick = { launcher.launch(arrayOf("*/*")) },
        )
      }
    }
  }

  // These sit after SettingsPage rather than as list items. Each one is driven only by its state
  // value.
  CreateBackup(visible = pendingBackup, onDismiss = { pendingBackup = false })
  RestoreBackup(uri = pendingRestore, onDismiss = { pendingRestore = null })
}
