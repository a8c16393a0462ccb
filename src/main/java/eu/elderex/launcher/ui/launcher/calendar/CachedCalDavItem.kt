/*
 * Holds a serializable copy of a calendar event's fields: from copies a CalendarEvent in, and
 * toEvent copies it back out, field for field.
 */
package eu.elderex.launcher.ui.launcher.calendar

import kotlinx.serialization.Serializable

@Serializable
data class CachedCalDavItem(
    val id: Long,
    val title: String,
    val begin: Long,
    val end: Long,
    val allDay: Boolean,
    val location: String? = null,
    val calendarId: String? = null,
    val calendarName: String? = null,
    val calendarColor: Int? = null,
) {
    /**
     * Arguments are positional, so they must stay in the same order as CalendarEvent's constructor
     * parameters.
     */
    fun toEvent() = CalendarEvent(id, title, begin, end, allDay, location, calendarId, calendarName, calendarColor)

    companion object {
        // Named arguments make this mapping independent of this class's parameter order.
        fun from(event: CalendarEvent) = CachedCalDavItem(
            id = event.id,
            title = event.title,
            begin = event.begin,
            end = event.end,
            allDay = event.allDay,
            location = event.location,
            calendarId = event.calendarId,
            calendarName = event.calendarName,
            calendarColor = event.calendarColor,
        )
    }
}
