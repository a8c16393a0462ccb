/*
 * Opens a calendar event in whichever app handles a calendar view intent, and computes the time
 * range used when searching for events.
 */
package eu.elderex.launcher.ui.launcher.calendar

import android.content.ActivityNotFoundException
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.provider.CalendarContract
import android.util.Log
import eu.elderex.launcher.design.startActivityWithTransition
import java.time.Instant
import java.time.ZoneId

fun CalendarEvent.open(context: Context): Boolean {
    // A positive id targets that event's row; otherwise the intent opens the calendar at the
    // event's begin time by appending "time" and begin to the calendar content URI.
    val intent = if (id > 0L) {
        Intent(Intent.ACTION_VIEW)
            .setData(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    } else {
        val uri = CalendarContract.CONTENT_URI.buildUpon()
            .appendPath("time")
            .appendPath(begin.toString())
            .build()
        Intent(Intent.ACTION_VIEW).setData(uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    // Returns false instead of throwing when no app handles the intent or opening is not
    // permitted; both cases are logged with the event key.
    return try {
        context.startActivityWithTransition(intent)
        true
    } catch (exception: ActivityNotFoundException) {
        Log.w("NCSK", "no calendar app for $key", exception)
        false
    } catch (exception: SecurityException) {
        Log.w("NCSK", "not allowed to open $key", exception)
        false
    }
}

// From the start of yesterday (local time) until the given number of days past now.
fun calendarSearchWindow(
    nowMillis: Long = System.currentTimeMillis(),
    days: Long = 60L
): Pair<Long, Long> {
    val zone = ZoneId.systemDefault()
    // Starting from the previous local midnight keeps events from yesterday in range; e.g. now at
    // 15:00 on the 10th gives begin at 00:00 on the 9th.
    val startDay = Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDate().minusDays(1)
    val begin = startDay.atStartOfDay(zone).toInstant().toEpochMilli()
    // The end counts from now rather than from midnight: the default 60 days adds 5,184,000,000
    // ms.
    val end = nowMillis + days * 24L * 60L * 60L * 1000L
    return begin to end
}
