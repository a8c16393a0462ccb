/*
 * Starts an app entry's main activity in the profile named by its serial. It fills in default
 * launch bounds and animation options first. It returns true only when the start does not throw,
 * and false for suspended apps, missing services, an unknown profile or a caught launch error.
 */
package eu.elderex.launcher.ui.launcher.apps

import android.app.ActivityOptions
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.pm.LauncherApps
import android.graphics.Rect
import android.os.Bundle
import android.os.Process
import android.os.UserManager
import android.util.Log
import androidx.core.content.getSystemService
import eu.elderex.launcher.R
import eu.elderex.launcher.design.findActivity
import eu.elderex.launcher.platform.SharedLauncherActivity

fun AppEntry.launch(context: Context, opts: Bundle? = null, sourceBounds: Rect? = null): Boolean {
    if (isSuspended) return false
    val userManager = context.getSystemService<UserManager>() ?: return false
    val launcherApps = context.getSystemService<LauncherApps>() ?: return false
    // A negative serial means the own profile, matching the -1 stored by readProfile; a serial
    // that no longer maps to a user aborts the launch.
    val user = if (userSerial < 0) Process.myUserHandle()
    else userManager.getUserForSerialNumber(userSerial) ?: return false
    var bounds = sourceBounds
    if (bounds == null) {
        context.findActivity()?.let { activity ->
            val decor = activity.window.decorView
            val w = decor.width.takeIf { it > 0 } ?: activity.resources.displayMetrics.widthPixels
            val h = decor.height.takeIf { it > 0 } ?: activity.resources.displayMetrics.heightPixels
            // Without explicit bounds, use a 64dp square centred in the window.
            val size = (64f * activity.resources.displayMetrics.density).toInt()
            val cx = w / 2
            val cy = h / 2
            // With density 2.0 the size is 128, and a 1080×2400 window gives the centre (540,1200)
            // and Rect(476,1136,604,1264).
            bounds = Rect(cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2)
        }
    }
    // Pass launch bounds to the home transition manager
    context.findActivity()?.let { activity ->
        if (activity is SharedLauncherActivity) {
            // Receives null when no bounds were passed and no activity was found.
            activity.enterHomeTransitionManager?.setLastLaunchBounds(bounds)
        }
    }
    // Default to the app-open custom animation when no options are given.
    val effectiveOpts = opts ?: run {
        val activity = context.findActivity()
        if (activity != null) {
            // exit = R.anim.stay
            ActivityOptions.makeCustomAnimation(
                activity,
                R.anim.app_open_enter,
                R.anim.stay,
            ).toBundle()
        } else {
            null
        }
    }
    return try {
        launcherApps.startMainActivity(componentName, user, bounds, effectiveOpts)
        // Usage is recorded only when startMainActivity returned without throwing.
        AppUsage.record(context.applicationContext, packageName)
        true
    } catch (e: ActivityNotFoundException) {
        Log.w("NCSK", "No activity for $key", e)
        false
    } catch (e: SecurityException) {
        Log.w("NCSK", "Not allowed to launch $key", e)
        false
    } catch (e: IllegalStateException) {
        Log.w("NCSK", "Launcher unavailable for $key", e)
        false
    }
}
