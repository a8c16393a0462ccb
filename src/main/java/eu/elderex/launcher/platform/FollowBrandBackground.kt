/*
 * Keeps the window background in step with the chrome state: with the brand canvas on, the
 * wallpaper is dropped and the decor view turns opaque black; otherwise the wallpaper shows
 * through a transparent decor view.
 */
package eu.elderex.launcher.platform

import android.view.WindowManager

suspend fun SharedLauncherActivity.followBrandBackground() {
    // Suspends for as long as the flow emits, and each emission sets both the flag and the color
    // again.
    viewModel.chrome.collect { chrome ->
        if (chrome.brandCanvas) {
            // Brand canvas: opaque black window without the wallpaper behind it.
            @Suppress("DEPRECATION")
            window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER)
            window.decorView.setBackgroundColor(
                android.graphics.Color.BLACK,
            )
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER)
            window.decorView.setBackgroundColor(
                android.graphics.Color.TRANSPARENT,
            )
        }
    }
}
