package eu.elderex.launcher.ui.settings.calendar

import eu.elderex.launcher.ui.launcher.calendar.CalendarSource
import eu.elderex.launcher.ui.settings.SettingsStore

// Update the enabled flag and trigger a calendar refresh
suspend fun updateEnabledAndRefresh(settingsStore: SettingsStore, calendarSource: CalendarSource, enabled: Boolean) {
    // The store update finishes before the refresh starts, because both calls are awaited in
    // order.
    settingsStore.update { it.copy(calendarSearch = enabled) }
    calendarSource.refreshUpcoming()
}
