package eu.elderex.launcher.ui.settings.calendar

import eu.elderex.launcher.ui.launcher.calendar.CalendarSource

// Load the calendars available on the device
suspend fun loadDeviceCalendars(calendarSource: CalendarSource) =
    calendarSource.getDeviceCalendars()
