/*
 * Builds the bind intent for a feed overlay provider and wraps it in a FeedClient, which starts
 * binding as soon as it is constructed.
 */
package eu.elderex.launcher.feed

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Process
import androidx.appcompat.app.AppCompatActivity
import androidx.core.net.toUri

class FeedService(
    private val context: Context,
) {
    fun overlayUri(): Uri = "app://${context.packageName}:${Process.myUid()}"
        .toUri()
        .buildUpon()
        .appendQueryParameter("v", "1")
        .appendQueryParameter("cv", "1")
        .build()

    fun createFeedInstance(activity: AppCompatActivity, providerPackage: String): FeedConnection {
        // setPackage limits resolution to the service in the provider package.
        val intent = Intent("eu.elderex.feed.OVERLAY")
            .setPackage(providerPackage)
            .setData(overlayUri())
        return FeedClient(activity, intent)
    }

    companion object
}
