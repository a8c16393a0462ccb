/*
 * Turns a checkbox change for one device calendar into an updated exclusion list in settings, then
 * has the calendar source refresh upcoming entries.
 */
package eu.elderex.launcher.ui.settings.calendar

import eu.elderex.launcher.ui.launcher.calendar.CalendarSource
import eu.elderex.launcher.ui.launcher.calendar.DeviceCalendar
import eu.elderex.launcher.ui.settings.SettingsStore

// Update the excluded calendar IDs (checkbox toggled) and refresh
suspend fun updateExcludedCalendarsAndRefresh(settingsStore: SettingsStore, calendarSource: CalendarSource, checked: Boolean, excluded: Set<String>, cal: DeviceCalendar) {
    // A checked box removes the id and an unchecked one adds it; because this is a set, a repeated
    // id is ignored.
    val newSet = if (checked) excluded - cal.id else excluded + cal.id
    settingsStore.update { it.copy(calendarExcluded = newSet.toList()) }
    calendarSource.refreshUpcoming()
}
