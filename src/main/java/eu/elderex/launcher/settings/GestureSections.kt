package eu.elderex.launcher.settings

import android.os.Build

import eu.elderex.launcher.R
import eu.elderex.launcher.ui.settings.GestureAction

/** The picker's sections, in order. */
enum class GestureGroup { Launcher, System, Apps }

/**
 * Which gestures exist and where they live in the picker.
 */
internal object GestureSections {

    /**
     * There is no else branch, so a new GestureGroup fails to compile until it gets a title here.
     */
    fun titleId(group: GestureGroup): Int = when (group) {
        GestureGroup.Launcher -> R.string.gesture_action_category_launcher
        GestureGroup.System -> R.string.gesture_action_category_system
        GestureGroup.Apps -> R.string.gesture_action_category_apps
    }

    /**
     * The fixed roster, in picker order. Screen lock is only offered from API 28 on,
     * the feed only when it is supported.
     */
    fun available(sdkInt: Int, feedSupported: Boolean): List<GestureAction> = buildList {
        add(GestureAction.NoAction)
        add(GestureAction.Notifications)
        add(GestureAction.QuickSettings)
        add(GestureAction.NotificationsOrQuickSettings)
        if (sdkInt >= Build.VERSION_CODES.P) add(GestureAction.ScreenLock)
        add(GestureAction.Recents)
        add(GestureAction.PowerMenu)
        add(GestureAction.Search)
        // One Launch entry stands for the whole Apps section, since sectionOf files any Launch
        // under Apps whatever its argument.
        add(GestureAction.Launch(""))
        if (feedSupported) add(GestureAction.Feed())
    }

    /** The category a roster entry is shown under. */
    fun sectionOf(action: GestureAction): GestureGroup = when (action) {
        is GestureAction.Launch -> GestureGroup.Apps
        // Launch is matched by type first; anything not listed here, such as NoAction, Search and
        // Feed, falls to Launcher.
        GestureAction.Notifications,
        GestureAction.QuickSettings,
        GestureAction.NotificationsOrQuickSettings,
        GestureAction.ScreenLock,
        GestureAction.Recents,
        GestureAction.PowerMenu, -> GestureGroup.System
        else -> GestureGroup.Launcher
    }

    /**
     * Whether performing this action depends on system access.
     */
    fun needsSystemAccess(action: GestureAction): Boolean = when (action) {
        GestureAction.ScreenLock,
        GestureAction.Recents,
        GestureAction.PowerMenu, -> true
        else -> false
    }
}
