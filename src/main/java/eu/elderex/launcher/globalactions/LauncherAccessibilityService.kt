package eu.elderex.launcher.globalactions

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.accessibility.AccessibilityEvent
import java.lang.ref.WeakReference

/**
 * Accessibility service used only to perform global actions; it observes no events.
 */
class LauncherAccessibilityService : AccessibilityService() {

    override fun onServiceConnected() {
        super.onServiceConnected()
        // Publishing the instance here is what lets current() find the service.
        connected = WeakReference(this)
    }

    override fun onUnbind(intent: Intent?): Boolean {
        // Cleared on unbind, so callers get null and skip the action instead of using a dead
        // service.
        connected = null
        return super.onUnbind(intent)
    }

    // Deliberately empty: this service exists to be called, not to observe.
    override fun onAccessibilityEvent(event: AccessibilityEvent?) = Unit

    override fun onInterrupt() = Unit

    companion object {
        // Weak, so a disconnected service instance is not kept alive.
        @JvmField
        var connected: WeakReference<LauncherAccessibilityService>? = null

        /**
         * Null when the service never connected, was unbound, or the instance has been collected.
         */
        internal fun current(): LauncherAccessibilityService? = connected?.get()
    }
}
