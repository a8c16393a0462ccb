package eu.elderex.launcher.globalactions

import android.accessibilityservice.AccessibilityService
import android.annotation.SuppressLint
import android.content.Context

/**
 * The device-wide actions that do not belong to any one screen: notifications, settings,
 * recents, power and "turn the screen off".
 *
 * The two pull-downs call into hidden system methods. They are resolved reflectively, so on a
 * build where the hidden method is absent the call does nothing instead of failing to link, and
 * the accessibility service is tried instead.
 */
class GlobalActions(val context: Context) {

    /**
     * Drops the notification shade. If the status bar will not let us, the accessibility
     * shortcut is used.
     */
    fun showNotifications() {
        // A true result means the hidden method ran without throwing, so the accessibility
        // fallback is skipped.
        if (callStatusBar("expandNotificationsPanel")) return
        // Does nothing if no service instance is connected. A throw from the action is swallowed,
        // and the action's Boolean result is ignored.
        LauncherAccessibilityService.current()?.runCatching {
            performGlobalAction(AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS)
        }
    }

    /** Drops the quick-settings panel, falling back on the accessibility shortcut. */
    fun showQuickSettings() {
        if (callStatusBar("expandSettingsPanel")) return
        LauncherAccessibilityService.current()?.runCatching {
            performGlobalAction(AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS)
        }
    }

    /** Opens the recent-apps screen. Needs no hidden API, only the accessibility service. */
    fun showRecents() {
        LauncherAccessibilityService.current()?.runCatching {
            performGlobalAction(AccessibilityService.GLOBAL_ACTION_RECENTS)
        }
    }

    /** Raises the power dialog through the accessibility service. */
    fun showPowerMenu() {
        LauncherAccessibilityService.current()?.runCatching {
            performGlobalAction(AccessibilityService.GLOBAL_ACTION_POWER_DIALOG)
        }
    }

    /** Turns the screen off through the accessibility service's lock-screen action. */
    fun turnScreenOff() {
        LauncherAccessibilityService.current()?.runCatching {
            performGlobalAction(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN)
        }
    }

    /**
     * Invokes a hidden `StatusBarManager` method by name.
     *
     * Returns false if the service is missing or anything along the way fails.
     */
    @SuppressLint("WrongConstant")
    fun callStatusBar(method: String): Boolean {
        // Success only means nothing threw. Whatever the hidden method returns is discarded.
        return runCatching {
            // runCatching is inline, so this return leaves callStatusBar itself with false rather
            // than counting as a success.
            val statusBar = context.getSystemService("statusbar") ?: return false
            // getMethod finds only a public method taking no arguments. A missing class or method,
            // or a throw inside it, makes isSuccess false.
            Class.forName("android.app.StatusBarManager")
                .getMethod(method)
                .invoke(statusBar)
        }.isSuccess
    }
}
