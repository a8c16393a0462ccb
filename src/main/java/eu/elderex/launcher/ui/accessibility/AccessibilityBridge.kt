/*
 * Both calls need only a Context and keep no state, so they can be called from any screen, in any
 * order.
 */
package eu.elderex.launcher.ui.accessibility

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.accessibility.AccessibilityManager

/**
 * Asks the system whether this app's accessibility service is
 * enabled, and opens the system page for enabling it.
 */
object AccessibilityBridge {
    fun isEnabled(context: Context): Boolean {
        val manager = context.getSystemService(AccessibilityManager::class.java) ?: return false
        // FEEDBACK_ALL_MASK asks for enabled services of every feedback type, so none is filtered
        // out.
        val enabled = manager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
        if (enabled.isNullOrEmpty()) return false
        return enabled.any {
            // Matching is by package name alone, so any enabled service from this app's package
            // counts.
            it.resolveInfo?.serviceInfo?.packageName == context.packageName
        }
    }

    fun openSettings(context: Context) {
        // If the settings screen cannot be started, the failure is swallowed and nothing happens.
        // NEW_TASK lets a non-Activity context start it.
        runCatching {
            context.startActivity(
                Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }
}
