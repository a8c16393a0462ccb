package eu.elderex.launcher.ui.launcher.contacts

import android.content.ContentUris
import android.net.Uri
import android.provider.ContactsContract

/** One device contact as the launcher shows it: an identity, a name, and somewhere to find its photo. */
data class Contact(
    /** `ContactsContract.Contacts._ID`; the photo is reachable through it. */
    val id: Long,
    /** The contact's lookup key, used to open it in the contacts app. */
    val lookupKey: String?,
    val name: String,
) {
    /** The identity Compose keys on. */
    val key: String get() = "contact://$id"

    /** The contact's URI, from which its photo is read. Built on demand. */
    val contactUri: Uri
        get() = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id)
}
