/*
 * A view model that loads a chosen backup's metadata and later restores from that same Uri,
 * publishing each phase through the observable status so a composable can follow it.
 */
package eu.elderex.launcher.backup

import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Inspects a backup file for the read dialog, then restores from it. It keeps the source Uri
 * for the restore step.
 */
class BackupReader : ViewModel(), KoinComponent {

    val backup: Backup by inject()

    var source: Uri? = null
        private set
    val status = mutableStateOf<ReadStatus>(ReadStatus.Reading)

    fun inspect(source: Uri) {
        // Stored before the coroutine starts, so restore() can use this Uri even while the
        // metadata is still loading.
        this.source = source
        status.value = ReadStatus.Reading
        viewModelScope.launch {
            val meta = backup.readMeta(source)
            status.value = when {
                // A null result from readMeta means the file is unreadable; otherwise Ready
                // carries the metadata together with its compatibility check.
                meta == null -> ReadStatus.Unreadable
                else -> ReadStatus.Ready(meta, backup.checkCompatibility(meta))
            }
        }
    }

    fun restore() {
        // Does nothing if inspect() was never called.
        val source = source ?: return
        viewModelScope.launch {
            status.value = ReadStatus.Restoring
            backup.restore(source)
            status.value = ReadStatus.Restored
        }
    }
}
