/*
 * Opens the entered query either as a web search through WebSearchIntegration or in the dialer as
 * a tel: URI, with start choosing the path from webSearch.
 */
package eu.elderex.launcher.ui.launcher.actions

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import eu.elderex.launcher.design.startActivityWithTransition
import eu.elderex.launcher.integration.WebSearchIntegration

/**
 * Synthetic entry in the drawer search results: call the entered number, or
 * search the web.
 */
data class SearchAction(
    val label: String,
    val query: String,
    val webSearch: Boolean,
    val urlTemplate: String = "",
    val appPackage: String = "",
) {
    val key: String get() = if (webSearch) "search://$query" else "dial://$query"

    fun start(context: Context): Boolean =
        if (webSearch) WebSearchIntegration.search(context, query, urlTemplate, appPackage)
        else dial(context)

    fun dial(context: Context): Boolean =
        try {
            // Uri.encode escapes characters such as '+' or spaces in the number, and NEW_TASK
            // allows launching from a non-Activity context.
            context.startActivityWithTransition(
                Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(query)))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            true
        } catch (e: ActivityNotFoundException) {
            Log.w("", "no dialer", e)
            // Reports failure when no installed app handles ACTION_DIAL.
            false
        }
}
