@file:JvmName("ContactKt")

package eu.elderex.launcher.ui.launcher.contacts

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import android.util.Log
import eu.elderex.launcher.design.startActivityWithTransition

/** Open a contact in the app that knows how, by its lookup key if it has one.
 *
 *  Returns whether anything took it — the launcher must survive a contact with no app behind it. */
fun Contact.open(context: Context): Boolean {
    // Without a lookup key, the contact is opened by its plain `_ID` URI.
    val uri = lookupKey?.let { Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, it) }
        ?: contactUri
    return try {
        // The new-task flag lets a context that is not an Activity start this.
        context.startActivityWithTransition(
            Intent(Intent.ACTION_VIEW).setData(uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        true
    } catch (e: ActivityNotFoundException) {
        Log.w("NCSK", "no contact app for ${key}", e)
        false
    } catch (e: SecurityException) {
        Log.w("NCSK", "not allowed to open ${key}", e)
        false
    }
}
