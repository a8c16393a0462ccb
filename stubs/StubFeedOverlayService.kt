// Stand-in for the feed provider app: the service it exports for the action
// `eu.elderex.feed.OVERLAY`, which the launcher binds (FeedService/FeedClient) and drives over
// `eu.elderex.feed.IFeedOverlay`. The provider can't be installed on the Robolectric host, so this
// service plays it in-process: it keeps the feed's pull-in progress, answers the launcher's calls,
// and reports its scroll and status back through `IFeedOverlayCallback` as the real overlay does.
// `install(context)` puts it on the Robolectric device (package manager entry + service binding).
package eu.elderex.feed.stub

import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.IBinder
import eu.elderex.feed.IFeedOverlay
import eu.elderex.feed.IFeedOverlayCallback
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class StubFeedOverlayService : Service() {
    val overlay = Overlay()

    override fun onBind(intent: Intent?): IBinder = overlay

    class Overlay : IFeedOverlay.Stub() {
        init {
            // Same-process binder: asInterface hands back this object and the launcher's
            // descriptor check reads this name.
            attachInterface(this, DESCRIPTOR)
        }

        var callback: IFeedOverlayCallback? = null
            private set
        /** Host lifecycle bits from setActivityState (1 started, 2 resumed). */
        var activityState = 0
            private set
        /** How far the feed is pulled in: 0 closed, 1 fully open. */
        var progress = 0f
            private set
        var scrolling = false
            private set
        /** Pages opened inside the feed above its start page. */
        private val pages = ArrayDeque<String>()

        override fun asBinder(): IBinder = this

        override fun windowAttached(params: Bundle?, callback: IFeedOverlayCallback?) {
            this.callback = callback
            callback?.onStatusChanged(STATUS_CONTENT)
        }

        override fun setActivityState(state: Int) {
            activityState = state
        }

        override fun onScrollStarted() {
            scrolling = true
        }

        override fun onScroll(progress: Float) {
            this.progress = progress.coerceIn(0f, 1f)
        }

        override fun onScrollEnded() {
            scrolling = false
        }

        override fun open() = settle(1f)

        override fun close() = settle(0f)

        override fun hasContent(): Boolean = callback != null

        override fun goBack(): Boolean = pages.removeLastOrNull() != null

        override fun goHome(): Boolean {
            val moved = pages.isNotEmpty()
            pages.clear()
            return moved
        }

        /** The user drags the feed itself; the overlay tells the launcher where it is. */
        fun userScroll(progress: Float) {
            this.progress = progress.coerceIn(0f, 1f)
            callback?.onScrollChanged(this.progress)
        }

        /** The user follows a link inside the feed. */
        fun openPage(name: String) {
            pages.addLast(name)
        }

        private fun settle(to: Float) {
            progress = to
            callback?.onScrollChanged(to)
        }
    }

    companion object {
        const val DESCRIPTOR = "eu.elderex.feed.IFeedOverlay"
        const val ACTION = "eu.elderex.feed.OVERLAY"
        const val PACKAGE = "eu.elderex.feed.stub"
        const val STATUS_CONTENT = 1

        /** Installs the provider on the Robolectric device and returns its overlay. */
        fun install(context: Context): Overlay {
            val component = ComponentName(PACKAGE, StubFeedOverlayService::class.java.name)
            val packages = shadowOf(context.packageManager)
            packages.addServiceIfNotPresent(component)
            packages.addIntentFilterForService(
                component,
                IntentFilter(ACTION).apply {
                    addCategory(Intent.CATEGORY_DEFAULT)
                    addDataScheme("app")
                },
            )
            val service = Robolectric.buildService(StubFeedOverlayService::class.java).create().get()
            shadowOf(context.applicationContext as Application)
                .setComponentNameAndServiceForBindService(component, service.onBind(null))
            return service.overlay
        }
    }
}
