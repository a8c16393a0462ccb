@file:JvmName("ContactIconsKt")

package eu.elderex.launcher.ui.launcher.contacts

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalContext

/** A contact's photo for use as a list tile. `null` until it has been decoded, and `null` for a contact
 *  without one. */
@Composable
fun rememberContactPhoto(contact: Contact, sizePx: Int): Painter? {
    val context = LocalContext.current
    val icons = ContactIcons.get(context)
    // Starting from the cached bitmap lets a known photo draw on the first frame. The load
    // restarts when the contact or size changes.
    val photo by produceState(icons.cached(contact, sizePx), contact.key, sizePx) {
        // A contact without a photo shows none, also when this slot showed another contact's.
        value = icons.load(contact, sizePx)
    }
    return remember(photo) { photo?.let { BitmapPainter(it.asImageBitmap()) } }
}
