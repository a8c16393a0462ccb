package eu.elderex.launcher.feed

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

/** Package names of installed apps exposing the overlay feed service; empty if the query fails. */
fun discoverFeedProviders(context: Context): List<String> {
    val intent = Intent("eu.elderex.feed.OVERLAY").addCategory("android.intent.category.DEFAULT")
        .setData(Uri.parse("app://discovery"))
    // Any failure of the package query yields an empty list instead of propagating.
    return runCatching {
        // distinct, because one package may expose several matching services.
        context.packageManager
            .queryIntentServices(intent, PackageManager.MATCH_ALL)
            .mapNotNull { it.serviceInfo?.packageName }
            .distinct()
    }.getOrDefault(emptyList())
}
