package eu.elderex.launcher.ui.launcher.contacts

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.provider.ContactsContract
import android.util.LruCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Load and cache the contact photos for contact tiles. One instance, shared.
 *
 *  Photos are scaled to the square pixel size asked for, and the cache is bounded by the bytes it holds. */
class ContactIcons(private val context: Context) {

    /**
     * Bounded by bytes, not entries: at 4 bytes a pixel a 256 px photo takes 256 KiB, so about 32
     * of them fit.
     */
    private val cache = object : LruCache<String, Bitmap>(8 * 1024 * 1024) { // 8 MiB
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    /**
     * The size is part of the key, so one contact drawn at two sizes holds two separate entries.
     */
    fun key(contact: Contact, sizePx: Int) = "${contact.id}@$sizePx"

    /** The photo if it is already in memory. */
    fun cached(contact: Contact, sizePx: Int): Bitmap? = cache[key(contact, sizePx)]

    suspend fun load(contact: Contact, sizePx: Int): Bitmap? {
        cached(contact, sizePx)?.let { return it }
        return withContext(Dispatchers.IO) {
            // Checked again on the IO thread, because another load may have filled this entry
            // while this one waited.
            cached(contact, sizePx)?.let { return@withContext it }
            val stream = runCatching {
                // A failure to open, such as a missing permission, counts as no photo rather than
                // an error.
                ContactsContract.Contacts.openContactPhotoInputStream(
                    context.contentResolver, contact.contactUri, true,
                )
            }.getOrNull() ?: return@withContext null
            stream.use { BitmapFactory.decodeStream(it) }
                ?.let { decoded ->
                    val scaled = Bitmap.createScaledBitmap(decoded, sizePx, sizePx, true)
                    // The scaled bitmap can be the decoded one itself when the size already
                    // matches, and recycling it would break the cached copy.
                    if (scaled !== decoded) decoded.recycle()
                    cache.put(key(contact, sizePx), scaled)
                    scaled
                }
        }
    }

    companion object {
        @Volatile private var instance: ContactIcons? = null

        fun get(context: Context): ContactIcons = instance ?: synchronized(this) {
            // The application context keeps this shared instance from holding on to an Activity.
            instance ?: ContactIcons(context.applicationContext).also { instance = it }
        }
    }
}
