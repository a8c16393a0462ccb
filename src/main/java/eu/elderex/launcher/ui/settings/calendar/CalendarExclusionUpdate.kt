package eu.elderex.launcher.ui.settings.calendar

import eu.elderex.launcher.ui.launcher.calendar.CalDavCalendar
import eu.elderex.launcher.ui.launcher.calendar.CalendarSource
import eu.elderex.launcher.ui.settings.SettingsStore

/**
 * Persist an exclusion change. Checking a calendar removes both its id and its name from the excluded set;
 * unchecking it adds its id. The upcoming events are refreshed afterwards.
 */
internal suspend fun updateCalendarExclusion(
    checked: Boolean,
    excluded: Set<String>,
    cal: CalDavCalendar,
    settingsStore: SettingsStore,
    calendarSource: CalendarSource,
) {
    // Checking also removes the name, so a matching name entry is cleared too; set arithmetic
    // keeps a repeated id from duplicating.
    val newExcluded = if (checked) excluded - cal.id - cal.name else excluded + cal.id
    settingsStore.update { it.copy(calendarExcluded = newExcluded.toList()) }
    // Runs only after the store update has completed.
    calendarSource.refreshUpcoming()
}
