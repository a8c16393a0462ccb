package eu.elderex.launcher.ui.theme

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

@Composable
fun wallpaperColorsAsState(): State<WallpaperColors> {
    val context = LocalContext.current
    return produceState(WallpaperColors()) {
        val wallpaperManager = WallpaperManager.getInstance(context)
        val listener =
            WallpaperManager.OnColorsChangedListener { colors, which ->
                if ((which and WallpaperManager.FLAG_SYSTEM) != 0) {
                    // Only system-wallpaper changes apply; null colors reset to defaults.
                    value = colors?.let { WallpaperColors.fromPlatformType(it) } ?: WallpaperColors()
                }
            }
        // Registered before the first read so a change during the IO fetch still arrives; the
        // main-looper handler keeps value writes on the main thread.
        wallpaperManager.addOnColorsChangedListener(listener, Handler(Looper.getMainLooper()))
        val colors = withContext(Dispatchers.IO) {
            wallpaperManager.getWallpaperColors(WallpaperManager.FLAG_SYSTEM)
        }
        if (colors != null) {
            value = WallpaperColors.fromPlatformType(colors)
        }
        // Suspends until this leaves composition, then unregisters the listener.
        try {
            awaitCancellation()
        } finally {
            wallpaperManager.removeOnColorsChangedListener(listener)
        }
    }
}
