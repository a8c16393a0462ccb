/*
 * Reads the stored CalDAV password on the IO dispatcher and puts it into the Compose state,
 * keeping the read off the caller's thread.
 */
package eu.elderex.launcher.ui.settings.calendar

import androidx.compose.runtime.MutableState
import eu.elderex.launcher.ui.settings.SecretStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadCaldavPassword(
    secretStore: SecretStore,
    currentPw: MutableState<String>,
) {
    currentPw.value = withContext(Dispatchers.IO) { secretStore.caldavPassword }
}
