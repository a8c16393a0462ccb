/*
 * Walks a context's wrapper chain to its activity, and starts an activity with a custom open
 * animation once that activity is found.
 */
@file:JvmName("ContextKt")

package eu.elderex.launcher.design

import android.app.Activity
import android.app.ActivityOptions
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Rect
import eu.elderex.launcher.R
import eu.elderex.launcher.platform.SharedLauncherActivity

fun Context.findActivity(): Activity? {
    var current: Context? = this
    while (current != null) {
        if (current is Activity) return current
        // Unwraps one ContextWrapper layer; a context that is neither an activity nor a wrapper
        // ends the loop with null.
        current = (current as? ContextWrapper)?.baseContext
    }
    return null
}

fun Context.startActivityWithTransition(intent: Intent, sourceBounds: Rect? = null) {
    val activity = findActivity()
    // With no activity the options stay null, so the launch runs without the custom animation.
    val options = activity?.let {
        ActivityOptions.makeCustomAnimation(
            it,
            R.anim.app_open_enter,
            R.anim.stay,
        ).toBundle()
    }
    (activity as? SharedLauncherActivity)?.onAppLaunched()
    startActivity(intent, options)
}
