/*
 * Models one calendar event whose begin and end are epoch milliseconds, with optional location and
 * calendar details, and renders a short text label for when it starts.
 */
package eu.elderex.launcher.ui.launcher.calendar

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

data class CalendarEvent(
    val id: Long,
    val title: String,
    val begin: Long,
    val end: Long,
    val allDay: Boolean,
    val location: String? = null,
    val calendarId: String? = null,
    val calendarName: String? = null,
    val calendarColor: Int? = null
) {
    val key: String get() = "calendar://${calendarId ?: "local"}:$id:$begin"

    fun whenLabel(
        nowMillis: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault()
    ): String {
        val start = Instant.ofEpochMilli(begin).atZone(zone)
        // All-day events show only the date as weekday, day and month, with no times.
        if (allDay) {
            return start.format(DateTimeFormatter.ofPattern("EEE d MMM", Locale.getDefault()))
        }
        val timeFormat = DateTimeFormatter.ofPattern("HH:mm", Locale.getDefault())
        val startText = start.format(timeFormat)
        val endText = Instant.ofEpochMilli(end).atZone(zone).format(timeFormat)
        val startDate = start.toLocalDate()
        val today = Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDate()
        // Today is worked out in the same zone as the start, so an event starting today reads like
        // "09:00, 10:30", while one on another day shows the date and start time only.
        if (startDate == today) return "$startText, $endText"
        val datePart = start.format(DateTimeFormatter.ofPattern("EEE d MMM", Locale.getDefault()))
        return "$datePart, $startText"
    }
}
