// Stand-in for the system calendar provider (`CalendarContract`, authority `com.android.calendar`),
// which Robolectric lacks. It keeps calendars and events in an in-memory SQLite database, takes
// rows through `insert` on `Calendars.CONTENT_URI` and `Events.CONTENT_URI`, and answers the two
// queries ui/launcher/calendar/CalendarSource.kt makes: `Calendars` (the asked projection and sort
// order) and `Instances` (`instances/when/<begin>/<end>`: the events overlapping that window, with
// the caller's selection and its values as parameters). Events are single occurrences (no
// recurrence expansion). `install()` registers it on the Robolectric device.
package eu.elderex.launcher.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CalendarContract
import org.robolectric.Robolectric

class StubCalendarProvider : ContentProvider() {

    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT, account_name TEXT, calendar_color INTEGER)")
        db.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, dtstart INTEGER, dtend INTEGER, allDay INTEGER DEFAULT 0, eventLocation TEXT)")
        // One row per occurrence, named as CalendarContract.Instances names its columns.
        db.execSQL("CREATE VIEW Instances AS SELECT _id AS event_id, calendar_id, title, dtstart AS begin, dtend AS \"end\", allDay, eventLocation FROM Events")
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? {
        val segments = uri.pathSegments
        return when (segments.firstOrNull()) {
            "calendars" -> db.query("Calendars", projection, selection, selectionArgs, null, null, sortOrder)
            "instances" -> {
                // instances/when/<begin>/<end>: rows overlapping [begin, end].
                val begin = segments[2]
                val end = segments[3]
                val where = "begin <= ? AND \"end\" >= ?" + (selection?.let { " AND ($it)" } ?: "")
                val args = arrayOf(end, begin) + (selectionArgs ?: emptyArray())
                db.query("Instances", projection?.map { if (it == "end") "\"end\"" else it }?.toTypedArray(), where, args, null, null, sortOrder)
            }
            else -> null
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val table = when (uri.pathSegments.firstOrNull()) {
            "calendars" -> "Calendars"
            "events" -> "Events"
            else -> return null
        }
        val id = db.insert(table, null, values)
        context?.contentResolver?.notifyChange(CalendarContract.Events.CONTENT_URI, null)
        return ContentUris.withAppendedId(uri, id)
    }

    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

    companion object {
        fun install(): StubCalendarProvider =
            Robolectric.setupContentProvider(StubCalendarProvider::class.java, CalendarContract.AUTHORITY)
    }
}
