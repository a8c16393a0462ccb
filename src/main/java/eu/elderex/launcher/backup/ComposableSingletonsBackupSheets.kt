/*
 * Composable lambdas stored as shared single instances, so the restore sheet reuses the same
 * objects on every recomposition. The central lambda maps each ReadStatus from BackupReader to its
 * body inside an animated container. The other lambdas give the title, the close icon and the
 * button label.
 */
package eu.elderex.launcher.backup

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import eu.elderex.launcher.R
import eu.elderex.launcher.design.EmptyState

internal object ComposableSingletonsBackupSheets {
  val restoreTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.preference_restore))
  }

  val closeIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.close_24px),
        contentDescription = stringResource(R.string.close),
    )
  }

  // Content shown for each read status inside the restore sheet's animated container.
  val readStatusContent: @Composable AnimatedContentScope.(ReadStatus) -> Unit = { status ->
    when (status) {
      // Both busy states use one centered 48 dp spinner, so the sheet looks the same while
      // metadata loads and while the restore runs.
      ReadStatus.Reading, ReadStatus.Restoring -> {
        Box(
            modifier = Modifier.fillMaxWidth().navigationBarsPadding(),
            contentAlignment = Alignment.Center,
        ) {
          CircularProgressIndicator(modifier = Modifier.size(48.dp))
        }
      }
      // Shown when BackupReader got no metadata from the file.
      ReadStatus.Unreadable -> {
        EmptyState(
            message = stringResource(R.string.restore_invalid_file),
            icon = R.drawable.error_48px,
            modifier = Modifier.navigationBarsPadding(),
        )
      }
      is ReadStatus.Ready -> {
        // Ready carries data, so it is matched with is, while every other state is matched as a
        // single object.
        MetaBlock(status.meta, status.compatibility)
      }
      // Unlike the Unreadable message, this one fills the width.
      ReadStatus.Restored -> {
        EmptyState(
            message = stringResource(R.string.restore_complete),
            icon = R.drawable.check_circle_48px,
            modifier = Modifier.fillMaxWidth().navigationBarsPadding(),
        )
      }
    }
  }

  /**
   * Same text as restoreTitle, but typed for RowScope so it fits a button's content slot.
   */
  val restoreButtonLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.preference_restore))
  }
}
