/*
 * Saves a new CalDAV user name, then drops cached CalDAV data and empties the shown calendar list
 * until a later sync fills it.
 */
package eu.elderex.launcher.ui.settings.calendar

import androidx.compose.runtime.MutableState
import eu.elderex.launcher.ui.launcher.calendar.CalDavCalendar
import eu.elderex.launcher.ui.launcher.calendar.CalendarSource
import eu.elderex.launcher.ui.settings.SettingsStore

internal suspend fun updateCalDavUserAndClearCache(
    settingsStore: SettingsStore,
    calendarSource: CalendarSource,
    user: String,
    calDavCalendars: MutableState<List<CalDavCalendar>>,
) {
    settingsStore.update {
        // Trims surrounding whitespace, so " user " is stored as "user", and copy keeps every
        // other setting unchanged.
        it.copy(
            caldavUser = user.trim(),
        )
    }
    calendarSource.clearCalDavCache()
    calDavCalendars.value = emptyList()
}
