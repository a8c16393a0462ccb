@file:JvmName("SurfaceActionKt")

package eu.elderex.launcher.ui.launcher.surface

import eu.elderex.launcher.ui.settings.GestureAction

/**
 * Resolve a [GestureAction] binding (null when nothing is bound) into the
 * [SurfaceAction] the host executes.
 */
internal fun GestureAction?.toSurfaceAction(rightHalf: Boolean = false): SurfaceAction =
    when (this) {
        is GestureAction.Search -> SurfaceAction.Open(Panel.Spotlight)
        is GestureAction.Feed -> SurfaceAction.Open(Panel.Feed(provider = provider))
        is GestureAction.Notifications -> SurfaceAction.System(SystemAction.Notifications)
        is GestureAction.QuickSettings -> SurfaceAction.System(SystemAction.QuickSettings)
        // Quick settings when the flag is set, notifications otherwise.
        is GestureAction.NotificationsOrQuickSettings ->
            SurfaceAction.System(if (rightHalf) SystemAction.QuickSettings else SystemAction.Notifications)
        is GestureAction.Recents -> SurfaceAction.System(SystemAction.Recents)
        is GestureAction.PowerMenu -> SurfaceAction.System(SystemAction.PowerMenu)
        is GestureAction.ScreenLock -> SurfaceAction.System(SystemAction.ScreenLock)
        is GestureAction.Launch -> SurfaceAction.Launch(key)
        // No action, or no binding at all, does nothing.
        is GestureAction.NoAction, null -> SurfaceAction.None
    }
