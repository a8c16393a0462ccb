package eu.elderex.launcher.ui.icon

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalContext
import eu.elderex.launcher.ui.launcher.apps.AppEntry

/**
 * Returns a painter for [entry]'s icon. Starts from the cached bitmap, if any,
 * and updates once [IconLoader] has loaded the icon; null while none is available.
 */
@Composable
internal fun rememberAppIconPainter(entry: AppEntry, sizePx: Int): Painter? {
    val context = LocalContext.current
    val loader = IconLoader.get(context)
    // Read synchronously so a cached icon shows in the first frame.
    val initial = loader.cached(entry, sizePx)
    // Restarts when the entry, its selection or the size changes; a failed load keeps the previous
    // bitmap.
    val bitmap by produceState(initial, entry.key, entry.icon, sizePx) {
        value = loader.load(entry, sizePx) ?: value
    }
    return remember(bitmap) {
        bitmap?.let(::BitmapPainter)
    }
}

/** Extends [AppEntry.key] with a user icon-selection signature so swapping an icon invalidates the old bitmap. */
internal fun iconCacheKey(entry: AppEntry, sizePx: Int, hasUserSelection: Boolean): String {
    val sel = entry.icon
    // With size 96, pack p and drawable d this gives "<key>@96#p/d"; otherwise "<key>@96".
    return if (hasUserSelection && sel != null) {
        "${entry.key}@$sizePx#${sel.packPackage}/${sel.drawableName}"
    } else {
        "${entry.key}@$sizePx"
    }
}
