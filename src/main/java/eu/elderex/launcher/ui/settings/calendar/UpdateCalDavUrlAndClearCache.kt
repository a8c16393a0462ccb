/*
 * Saves a new CalDAV address in settings, then drops the calendars held for the old address, both
 * in the calendar source and in the caller's state.
 */
package eu.elderex.launcher.ui.settings.calendar

import androidx.compose.runtime.MutableState

import eu.elderex.launcher.ui.launcher.calendar.CalendarSource
import eu.elderex.launcher.ui.launcher.calendar.CalDavCalendar
import eu.elderex.launcher.ui.settings.SettingsStore

// Save CalDAV URL and reset cached calendars
suspend fun updateCalDavUrlAndClearCache(settingsStore: SettingsStore, calendarSource: CalendarSource, url: String, calDavCalendars: MutableState<List<CalDavCalendar>>) {
    // Spaces around a typed address are removed before saving.
    settingsStore.update { it.copy(caldavUrl = url.trim()) }
    calendarSource.clearCalDavCache()
    calDavCalendars.value = emptyList()
}
