/*
 * Writes a new CalDAV password on the IO dispatcher, then asks the calendar source to refresh
 * upcoming events.
 */
package eu.elderex.launcher.ui.settings.calendar

import eu.elderex.launcher.ui.launcher.calendar.CalendarSource
import eu.elderex.launcher.ui.settings.SecretStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveCaldavPasswordAndRefresh(
    secretStore: SecretStore,
    calendarSource: CalendarSource,
    pw: String,
) {
    withContext(Dispatchers.IO) { secretStore.caldavPassword = pw }
    // This runs only after withContext has returned, so the write is finished before the refresh
    // starts.
    calendarSource.refreshUpcoming()
}
