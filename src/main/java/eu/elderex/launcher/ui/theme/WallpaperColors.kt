/*
 * Exposes the system wallpaper's colors to Compose as state. WallpaperColors wraps the platform
 * type and keeps its hint bits, so dark-text support can be read back later.
 * wallpaperColorsAsState registers a change listener first, then loads the current colors off the
 * main thread. It keeps the listener until the caller leaves composition.
 */
package eu.elderex.launcher.ui.theme

import androidx.compose.ui.graphics.Color
import android.app.WallpaperManager
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.withContext

/**
 * Seed colors extracted from the current wallpaper. Secondary and tertiary colors are
 * nullable because the platform may not provide them (see [fromPlatformType]).
 */
data class WallpaperColors(
    val dominant: Color = Color(0xFF234F8C),
    val accent: Color? = null,
    val accentAlt: Color? = null,
    val hintBits: Int = 0,
) {
    /**
     * True when the platform set HINT_SUPPORTS_DARK_TEXT; with the default hintBits of 0 it is
     * false.
     */
    val supportsDarkText: Boolean get() = (hintBits and android.app.WallpaperColors.HINT_SUPPORTS_DARK_TEXT) != 0

    companion object {
        /** Maps the platform type directly; secondary and tertiary colors may be absent. */
        fun fromPlatformType(colors: android.app.WallpaperColors) = WallpaperColors(
            dominant = Color(colors.primaryColor.toArgb()),
            accent = colors.secondaryColor?.let { Color(it.toArgb()) },
            accentAlt = colors.tertiaryColor?.let { Color(it.toArgb()) },
            hintBits = colors.colorHints,
        )
    }
}

@Composable
fun wallpaperColorsAsState(): State<WallpaperColors> {
    val context = LocalContext.current
    // Callers see the default colors until the first real value arrives.
    return produceState(WallpaperColors()) {
        val wallpaperManager = WallpaperManager.getInstance(context)
        // Only system-wallpaper changes update the state, and null colors reset it to the
        // defaults.
        val listener =
            WallpaperManager.OnColorsChangedListener { colors, which ->
                if ((which and WallpaperManager.FLAG_SYSTEM) != 0) {
                    value = colors?.let { WallpaperColors.fromPlatformType(it) } ?: WallpaperColors()
                }
            }
        // The listener is registered before the first read so that a change during the read is not
        // missed; callbacks run on the main looper.
        wallpaperManager.addOnColorsChangedListener(listener, Handler(Looper.getMainLooper()))
        // The read can block, so it runs on the IO dispatcher.
        val colors = withContext(Dispatchers.IO) {
            wallpaperManager.getWallpaperColors(WallpaperManager.FLAG_SYSTEM)
        }
        // When the platform returns null, the default value stays.
        if (colors != null) {
            value = WallpaperColors.fromPlatformType(colors)
        }
        try {
            // The producer suspends here until it is cancelled, and then the finally block
            // unregisters the listener.
            awaitCancellation()
        } finally {
            wallpaperManager.removeOnColorsChangedListener(listener)
        }
    }
}
