/*
 * Runs a CalDAV sync and reports its progress and result through a status-text state and a toast.
 * On success, it also reloads the CalDAV calendar list into state.
 */
package eu.elderex.launcher.ui.settings.calendar

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import eu.elderex.launcher.ui.launcher.calendar.CalDavCalendar
import eu.elderex.launcher.ui.launcher.calendar.CalendarSource

internal suspend fun syncCalDavCalendars(
    calendarSource: CalendarSource,
    context: Context,
    syncStatusText: MutableState<String?>,
    calDavCalendars: MutableState<List<CalDavCalendar>>,
) {
    // This is set before the suspending call so the status shows progress while syncCalDav runs.
    syncStatusText.value = "Connecting…"
    val result = calendarSource.syncCalDav()
    result.onSuccess { count ->
        syncStatusText.value = "Synced $count calendars"
        calDavCalendars.value = calendarSource.getCalDavCalendars()
        Toast.makeText(context, "CalDAV sync complete ($count calendars)", Toast.LENGTH_SHORT).show()
    }.onFailure { e ->
        val msg = e.localizedMessage ?: "Unknown error"
        syncStatusText.value = "Sync failed: $msg"
        Toast.makeText(context, "Sync failed: $msg", Toast.LENGTH_LONG).show()
    }
}
