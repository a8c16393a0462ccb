package eu.elderex.launcher.ui.launcher.websites

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import eu.elderex.launcher.design.startActivityWithTransition

/** A web address typed into search. [url] may lack a scheme; [label] is what was typed. */
data class Website(val url: String, val label: String) {

    val key: String get() = "web://$url"

    /** Opens the address in the browser, as https when it has no scheme. Whether anything took it. */
    fun open(context: Context): Boolean = try {
        val uri = Uri.parse(if (url.contains("://")) url else "https://$url")
        context.startActivityWithTransition(
            Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        true
    } catch (e: ActivityNotFoundException) {
        Log.w("NCSK", "no browser for $url", e)
        false
    }
}

/** Recognises a query that is a web address. */
object Websites {

    /** An optional http(s) scheme, dot-separated host labels ending in a letter TLD, port and path. */
    private val ADDRESS = Regex(
        "^(https?://)?([a-z0-9]([a-z0-9-]*[a-z0-9])?\\.)+[a-z]{2,}(:\\d+)?([/?#]\\S*)?$",
        RegexOption.IGNORE_CASE,
    )

    /** The website the query names, or null when it is not a web address. */
    fun parse(query: String): Website? {
        val q = query.trim()
        if (!ADDRESS.matches(q)) return null
        return Website(url = q, label = q)
    }
}
