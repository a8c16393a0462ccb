// Stand-in for the system contacts provider (`ContactsContract`, authority `com.android.contacts`),
// which Robolectric lacks. It answers the queries ui/launcher/contacts/ContactSource.kt makes: the
// `Contacts.CONTENT_URI` table (and one contact by `contacts/<id>`) with the asked projection of
// `_id`, `lookup`, `display_name`, `display_name_alt` and `sort_key`, ordered by the sort key, from
// the address book in `contacts.json` beside this file. `install()` registers it on the Robolectric device.
package eu.elderex.launcher.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import java.io.File
import org.json.JSONArray
import org.robolectric.Robolectric

class StubContactsProvider : ContentProvider() {

    data class Row(val id: Long, val lookup: String, val name: String)

    private val rows = mutableListOf<Row>()

    override fun onCreate(): Boolean {
        val list = JSONArray(File("stubs/contacts.json").readText())
        for (i in 0 until list.length()) {
            val c = list.getJSONObject(i)
            rows += Row(c.getLong("id"), c.getString("lookup"), c.getString("name"))
        }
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
        if (segments.firstOrNull() != "contacts" || segments.size > 2) return null
        val id = segments.getOrNull(1)?.toLongOrNull()
        val columns = projection ?: arrayOf(
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.LOOKUP_KEY,
            ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
        )
        val cursor = MatrixCursor(columns)
        rows.filter { id == null || it.id == id }
            .let { if (sortOrder != null) it.sortedBy { r -> r.name.lowercase() } else it }
            .forEach { row ->
                cursor.addRow(columns.map { column ->
                    when (column) {
                        ContactsContract.Contacts._ID -> row.id
                        ContactsContract.Contacts.LOOKUP_KEY -> row.lookup
                        ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
                        ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE,
                        ContactsContract.Contacts.SORT_KEY_PRIMARY -> row.name
                        else -> null
                    }
                })
            }
        return cursor
    }

    override fun getType(uri: Uri): String? =
        if (uri.pathSegments.size == 2) ContactsContract.Contacts.CONTENT_ITEM_TYPE
        else ContactsContract.Contacts.CONTENT_TYPE

    // The launcher only reads the address book.
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("read-only")
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("read-only")
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("read-only")

    companion object {
        /** Registers the provider for the contacts authority on the Robolectric device. */
        fun install(): StubContactsProvider =
            Robolectric.setupContentProvider(StubContactsProvider::class.java, ContactsContract.AUTHORITY)
    }
}
