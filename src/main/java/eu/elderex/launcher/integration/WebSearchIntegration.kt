/*
 * Opens web pages and searches from the launcher. A URL is offered first to one named app, then to
 * any browser. A search fills a URL template, or uses the system web-search intent. Launches
 * through the generic intents tell the hosting launcher activity through onAppLaunched.
 */
package eu.elderex.launcher.integration

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import eu.elderex.launcher.design.findActivity
import eu.elderex.launcher.ktx.tryStartActivity
import eu.elderex.launcher.platform.SharedLauncherActivity

object WebSearchIntegration {
    /**
     * setPackage limits the intent to the owner app, and NEW_TASK lets a non-activity context
     * start it.
     */
    fun createViewIntent(url: String, ownerPackageName: String): Intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
        setPackage(ownerPackageName)
        putExtra("target_url", url)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    }

    fun openWebUrl(
        context: Context,
        url: String,
        tryOpenInApp: Boolean,
        packageName: String = "",
        options: Bundle? = null
    ): Boolean {
        if (tryOpenInApp && packageName.isNotEmpty() && context.tryStartActivity(createViewIntent(url, packageName), options)) {
            return true
        }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // The in-app attempt above is caught and returns early without calling onAppLaunched. This
        // start is not caught, so a missing handler throws.
        context.startActivity(intent, options)
        (context.findActivity() as? SharedLauncherActivity)?.onAppLaunched()
        return true
    }

    fun search(context: Context, query: String, urlTemplate: String, packageName: String): Boolean {
        // A blank or whitespace-only template skips straight to the system web-search intent.
        val cleanTemplate = urlTemplate.trim()
        if (cleanTemplate.isNotEmpty()) {
            val encoded = Uri.encode(query)
            // Every literal ${1} becomes the encoded query, so "a b" becomes a%20b.
            val url = cleanTemplate.replace("\${1}", encoded)
            val tryApp = packageName.isNotEmpty()
            if (openWebUrl(context, url, tryApp, packageName)) {
                return true
            }
        }
        val intent = Intent(Intent.ACTION_WEB_SEARCH).apply {
            putExtra(SearchManager.QUERY, query)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
        (context.findActivity() as? SharedLauncherActivity)?.onAppLaunched()
        return true
    }
}
