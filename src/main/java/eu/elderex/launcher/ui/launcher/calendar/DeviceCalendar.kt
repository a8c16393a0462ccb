/*
 * Plain data holder for a device calendar: id, name, account name and color.
 */
package eu.elderex.launcher.ui.launcher.calendar

data class DeviceCalendar(
    val id: String,
    val name: String,
    val accountName: String,
    val color: Int
)
