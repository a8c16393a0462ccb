/*
 * Adds the local provider to the saved provider list when the toggle is on, removes it when off,
 * then has the calendar source refresh.
 */
package eu.elderex.launcher.ui.settings.calendar

import eu.elderex.launcher.ui.launcher.calendar.CalendarSource
import eu.elderex.launcher.ui.settings.SettingsStore

// Update the enabled providers set and refresh the calendar source
suspend fun updateLocalProviderAndRefresh(settingsStore: SettingsStore, calendarSource: CalendarSource, enabled: Boolean, providers: Set<String>) {
    val newSet = if (enabled) providers + "local" else providers - "local"
    // Unlike the CalDAV toggle, this writes only the list and sets no separate flag.
    settingsStore.update { it.copy(calendarProviders = newSet.toList()) }
    calendarSource.refreshUpcoming()
}
