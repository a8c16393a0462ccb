package eu.elderex.launcher.ui.icon

import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap

/**
 * Process-wide icon cache, keyed by component plus size and user-selection
 * signature. Its capacity is 24 MiB, counting four bytes per pixel.
 */
internal class IconLoaderCache : LruCache<String, ImageBitmap>(24 * 1024 * 1024) {
    /**
     * Four bytes per ARGB_8888 pixel; 24 MiB fits about 2,730 icons at 48 px.
     */
    override fun sizeOf(key: String, value: ImageBitmap): Int =
        value.width * value.height * 4
}
