/*
 * Holds a CalDAV calendar as a @Serializable data class so it can be stored, copying id, name,
 * url, color and ctag one-to-one to and from CalDavCalendar.
 */
package eu.elderex.launcher.ui.launcher.calendar

import kotlinx.serialization.Serializable

/**
 * A discovered CalDAV calendar in serializable form, convertible to and from [CalDavCalendar].
 */
@Serializable
data class CachedCalDavCalendarItem(
    val id: String,
    val name: String,
    val url: String,
    val color: Int? = null,
    val ctag: String? = null,
) {
    /**
     * Rebuilds the CalDavCalendar from the cached fields; color and ctag stay null when missing,
     * since both default to null.
     */
    fun toCalendar() = CalDavCalendar(
        id = id, name = name, url = url, color = color, ctag = ctag,
    )

    companion object {
        fun from(calendar: CalDavCalendar) = CachedCalDavCalendarItem(
            id = calendar.id,
            name = calendar.name,
            url = calendar.url,
            color = calendar.color,
            ctag = calendar.ctag,
        )
    }
}
