/*
 * Plain data holder for a calendar: id, name, url, optional color and optional ctag.
 */
package eu.elderex.launcher.ui.launcher.calendar

data class CalDavCalendar(
    val id: String,
    val name: String,
    val url: String,
    val color: Int?,
    val ctag: String?
)
