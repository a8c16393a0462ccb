/*
 * Cached CalDAV state; defaults let missing JSON keys decode to zero or empty lists.
 */
package eu.elderex.launcher.ui.launcher.calendar

import kotlinx.serialization.Serializable

@Serializable
data class CalDavCachePayload(
    val lastSync: Long = 0L,
    val calendars: List<CachedCalDavCalendarItem> = emptyList(),
    val events: List<CachedCalDavItem> = emptyList(),
)
