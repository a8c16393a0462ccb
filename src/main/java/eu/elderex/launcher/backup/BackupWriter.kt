/*
 * A view model that writes a backup to a chosen Uri and publishes Writing and then Done through
 * status.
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
 * Writes a backup to the given Uri and exposes the progress as [status].
 */
class BackupWriter : ViewModel(), KoinComponent {

    private val backup: Backup by inject()
    val status = mutableStateOf<WriteStatus>(WriteStatus.Idle)

    fun start(uri: Uri) {
        viewModelScope.launch {
            // Done is set only after create returns, so the user interface sees Writing for the
            // whole write.
            status.value = WriteStatus.Writing
            backup.create(uri)
            status.value = WriteStatus.Done
        }
    }
}
