package eu.elderex.launcher.ui.launcher.surface

import android.app.Activity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import eu.elderex.launcher.platform.SharedLauncherActivity

import java.lang.ref.WeakReference

/**
 * App-scoped handles the Activity uses to route back presses to the home surface.
 */
object SurfaceController {
    /** Store of the home surface; [closeTop] closes through it. */
    var store: SurfaceStore? = null

    /**
     * It is weak so this app-scoped object does not keep a destroyed Activity alive.
     */
    var activity: WeakReference<Activity>? = null

    /** Time at which the IME started hiding. Observable state. */
    var imeHidingAt: Long by mutableStateOf(0L)

    /** When true, back hides the IME rather than closing whatever surface is currently active. */
    var imeVisible: Boolean = false

    /** Time at which the last launch was started. */
    var launchStartedAt: Long = 0L

    /** Back pressed: hide the IME if it's up, else close the active surface. Returns true if handled. */
    fun handleBack(): Boolean {
        // The IME takes priority: a back press that finds it visible never closes a surface.
        if (SurfaceController.imeVisible) {
            (SurfaceController.activity?.get() as? SharedLauncherActivity)?.hideIme()
            return true
        }
        // This is false when no store has been set.
        return closeTop()
    }

    /** Close whatever surface is active. Returns true if handled. */
    fun closeTop(): Boolean = store?.close() == true
}
