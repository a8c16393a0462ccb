package eu.elderex.launcher.ui.settings.calendar

import eu.elderex.launcher.ui.launcher.calendar.CalendarSource
import eu.elderex.launcher.ui.settings.SettingsStore

// Update the CalDAV provider toggle and refresh the calendar source
suspend fun updateCalDavProviderAndRefresh(settingsStore: SettingsStore, calendarSource: CalendarSource, enabled: Boolean, providers: Set<String>) {
    val newSet = if (enabled) providers + "caldav" else providers - "caldav"
    // The provider list and caldavOn are set in one update call, so both follow the same
    // flag.
    settingsStore.update { it.copy(calendarProviders = newSet.toList(), caldavOn = enabled) }
    calendarSource.refreshUpcoming()
}
