package eu.elderex.launcher.ui.launcher.contacts

import android.Manifest
import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.Context
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import android.util.Log
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * Live view of the device contacts. The list is reloaded whenever the contacts
 * provider reports a change; an empty list is a valid value.
 */
class ContactSource(private val context: Context) {
    private val resolver: ContentResolver = context.contentResolver
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _contacts = MutableStateFlow<List<Contact>>(emptyList())
    val contacts: StateFlow<List<Contact>> = _contacts.asStateFlow()

    // Only one observer is needed for the life of the process; re-registering
    // it on every call would stack duplicates. The check is repeated under a
    // lock so that concurrent callers cannot both register.
    @Volatile private var observerRegistered = false

    /**
     * The handler only decides where onChange is delivered. The reload itself is launched onto the
     * IO scope, so the main thread never runs the query.
     */
    private val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) {
            scope.launch { refresh() }
        }
    }

    /**
     * Creating the source starts watching and loading at once if the permission is already held.
     * Otherwise the list stays empty until onPermissionGranted is called again.
     */
    init {
        onPermissionGranted()
    }

    fun granted(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Attach the change observer and load the current contacts once the
     * permission exists. Safe to call repeatedly.
     */
    @SuppressLint("MissingPermission")
    fun onPermissionGranted() {
        // Without the permission nothing is registered or loaded, and the current list is left as
        // it is.
        if (!granted()) return
        if (!observerRegistered) {
            synchronized(this) {
                if (!observerRegistered) {
                    // Registration may throw; the flag is set only on success so a
                    // failed registration can be retried on the next call.
                    runCatching {
                        resolver.registerContentObserver(
                            ContactsContract.Contacts.CONTENT_URI, true, observer,
                        )
                        observerRegistered = true
                    }
                }
            }
        }
        // This reload runs even when the observer was registered earlier, so a later call still
        // picks up the contacts that became readable.
        scope.launch { refresh() }
    }

    suspend fun refresh() {
        if (!granted()) {
            // keep the current list rather than blanking it
            return
        }
        // Switching to IO here means callers on any dispatcher never block on the provider query.
        val fresh = withContext(Dispatchers.IO) { readContacts() }
        // StateFlow skips values equal to the current one, so an unchanged list does not notify
        // collectors.
        _contacts.value = fresh
    }

    fun readContacts(): List<Contact> {
        val cursor = runCatching {
            resolver.query(
                ContactsContract.Contacts.CONTENT_URI,
                arrayOf(
                    ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.LOOKUP_KEY,
                    ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
                ),
                null,
                null,
                ContactsContract.Contacts.SORT_KEY_PRIMARY,
            )
        }.getOrElse { error ->
            // A failing query is logged and treated as no contacts.
            Log.w("NCSK", "could not read contacts", error)
            null
        } ?: return emptyList()

        // The cursor is closed on every exit, including the return from inside the block. A
        // missing column throws here, outside the runCatching above.
        cursor.use {
            val idCol = it.getColumnIndexOrThrow(ContactsContract.Contacts._ID)
            val lookupCol = it.getColumnIndexOrThrow(ContactsContract.Contacts.LOOKUP_KEY)
            val nameCol =
                it.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME_PRIMARY)
            return buildList {
                while (it.moveToNext()) {
                    // Rows with a null or blank name are dropped, so every emitted Contact has a
                    // visible name.
                    val name = it.getString(nameCol) ?: continue
                    if (name.isBlank()) continue
                    add(
                        Contact(
                            id = it.getLong(idCol),
                            lookupKey = it.getString(lookupCol),
                            name = name,
                        ),
                    )
                }
            }
        }
    }
}
