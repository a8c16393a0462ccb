package eu.elderex.launcher.ui.launcher.wikipedia

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import eu.elderex.launcher.design.startActivityWithTransition

/** A Wikipedia article: its [title], the [summary] of its lead and the [url] of its page. */
data class Wikipedia(val title: String, val summary: String, val url: String) {

    val key: String get() = url

    /** Opens the article page in the browser. Whether anything took it. */
    fun open(context: Context): Boolean = try {
        context.startActivityWithTransition(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        true
    } catch (e: ActivityNotFoundException) {
        Log.w("NCSK", "no browser for $url", e)
        false
    }
}
