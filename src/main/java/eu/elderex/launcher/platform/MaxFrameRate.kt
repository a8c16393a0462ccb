/*
 * Requests the display mode's refresh rate for the activity window, via requestedFrameRate on API
 * 35 and up, otherwise preferredRefreshRate.
 */
package eu.elderex.launcher.platform

import android.app.Activity
import android.os.Build

fun Activity.requestPeakFrameRate() {
    val peak = window?.decorView?.display?.mode?.refreshRate ?: return
    if (peak <= 0f) return
    // Any exception from either call is swallowed.
    runCatching {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            window.decorView.requestedFrameRate = peak
        } else {
            // Assigning attributes back makes the window apply the change.
            window.attributes = window.attributes.apply {
                @Suppress("DEPRECATION")
                preferredRefreshRate = peak
            }
        }
    }
}
