/*
 * Provides the bottom sheets for creating and restoring backups, each driven by a view model whose
 * observable status decides what is drawn. CreateBackup asks the system for a destination document
 * as soon as it opens, then hands the chosen URI to BackupWriter and shows progress or completion.
 * RestoreBackup passes its URI to BackupReader for inspection, animates between read states and
 * offers a restore button only for a ready backup that is not incompatible. MetaBlock renders a
 * backup's time, device and app version along with a compatibility notice.
 */
package eu.elderex.launcher.backup

import android.net.Uri
import android.text.format.DateUtils
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.FlexibleBottomAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import eu.elderex.launcher.R
import eu.elderex.launcher.design.EmptyState
import eu.elderex.launcher.design.InlineNote
import eu.elderex.launcher.design.Sheet
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

@Composable
fun CreateBackup(visible: Boolean, onDismiss: () -> Unit) = Sheet(visible, onDismissRequest = onDismiss) {
	val writer: BackupWriter = viewModel()
	// A null URI means the user backed out of the document picker, so the sheet closes without
	// writing anything; otherwise writing starts into the chosen document.
	val launcher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) {
		if(it == null){
			onDismiss()
		}else{
			writer.start(it)
		}
	}
	// Keyed on Unit, so the picker opens once each time the sheet content enters composition, not
	// on every recomposition.
	LaunchedEffect(Unit) {
		val instant = ZonedDateTime.now().format(DateTimeFormatter.ISO_INSTANT)
		// Colons from the UTC instant are swapped for underscores so the suggested file name
		// avoids them, e.g. T10:15:30Z becomes T10_15_30Z.
		val deconflicted = instant.replace(":", "_")
		launcher.launch("$deconflicted.ncsk")
	}
	val status by writer.status
	// Idle draws nothing while the picker is open; Writing and Done both fill a square area, so
	// the sheet keeps the same height when the spinner is replaced by the completion state.
	when (status) {
		WriteStatus.Idle -> {
		}

		WriteStatus.Writing -> Box(Modifier.fillMaxWidth().aspectRatio(1f), Alignment.Center) {
			CircularProgressIndicator(Modifier.size(48.dp))
		}

		WriteStatus.Done -> EmptyState(stringResource(R.string.backup_complete), R.drawable.check_circle_48px, Modifier.aspectRatio(1f))
	}
}

@Composable
fun MetaBlock(meta: BackupMeta, compatibility: BackupCompatibility) {
	val context = LocalContext.current
	// The timestamp is read as epoch milliseconds and formatted in the device locale with date,
	// year and time, all abbreviated.
	val date = DateUtils.formatDateTime(
		context,
		meta.timestamp,
		DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_ABBREV_ALL
	)

	Column(Modifier.fillMaxWidth()) {
		val appNameAndVersion = stringResource(R.string.app_name) + " " + meta.appVersion

		InlineNote(stringResource(R.string.restore_meta, date, meta.device, appNameAndVersion), R.drawable.info_24px, Modifier.fillMaxWidth().navigationBarsPadding().wrapContentHeight())

		// Incompatible gets a full error state, a minor version difference only a warning note in
		// the secondary colour, and a compatible backup adds nothing below the metadata.
		when (compatibility) {
			BackupCompatibility.Incompatible -> EmptyState(
				stringResource(
					R.string.restore_incompatible_file,
					stringResource(R.string.app_name)
				),
				R.drawable.error_48px,
				Modifier.fillMaxWidth().navigationBarsPadding()
			)

			BackupCompatibility.PartiallyCompatible -> InlineNote(
				stringResource(
					R.string.restore_different_minor_version,
					stringResource(R.string.app_name)
				),
				R.drawable.warning_24px, Modifier.fillMaxWidth().navigationBarsPadding(), MaterialTheme.colorScheme.secondary
			)

			BackupCompatibility.Compatible -> {}
		}
	}
}

@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun RestoreBackup(uri: Uri?, onDismiss: () -> Unit) = Sheet(uri != null, false, onDismissRequest = onDismiss) {
	val reader: BackupReader = viewModel()
	if(uri != null){
		// Keyed on the URI, so inspection runs again whenever a different file is passed in.
		LaunchedEffect(uri) {
			reader.inspect(uri)
		}
	}
	val status by reader.status
	Column(Modifier.wrapContentHeight(), Arrangement.Top, Alignment.Start) {
		CenterAlignedTopAppBar(title = { Text(stringResource(R.string.preference_restore)) }, actions = {
			FilledTonalIconButton(onDismiss) {
				Icon(painterResource(R.drawable.close_24px), stringResource(R.string.action_cancel))
			}
		})

		AnimatedContent(status, Modifier.fillMaxWidth().padding(16.dp), content = ComposableSingletonsBackupSheets.readStatusContent)
		// The explicit cast is needed because a delegated property is not smart-cast after the is
		// check; the restore action therefore appears only once reading is Ready with a compatible
		// or partially compatible backup.
		AnimatedVisibility(status is ReadStatus.Ready && (status as ReadStatus.Ready).compatibility != BackupCompatibility.Incompatible) {
			FlexibleBottomAppBar(horizontalArrangement = Arrangement.End) {
				Button(reader::restore, Modifier.navigationBarsPadding()) {
					Text(stringResource(R.string.preference_restore))
				}
			}
		}
	}
}
