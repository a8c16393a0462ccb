package eu.elderex.launcher.ui.launcher.surface

/**
 * Resolve a swipe at the *current* panel. At [Panel.Home] the action bound to
 * the swipe's direction runs; with a panel open, a vertical swipe closes it and
 * a horizontal one does nothing.
 */
internal object SurfaceActions {
    fun resolve(
        swipe: Swipe,
        panel: Panel,
        bindings: GestureBindings,
        // Passed on to toSurfaceAction to pick quick settings over notifications.
        rightHalf: Boolean,
    ): SurfaceAction {
        val slot = when (swipe) {
            Swipe.Up -> PanelSlot.SwipeUp
            Swipe.Down -> PanelSlot.SwipeDown
            Swipe.Left -> PanelSlot.SwipeLeft
            Swipe.Right -> PanelSlot.SwipeRight
        }
        // With any panel open, Spotlight included, bindings are ignored, so a bound swipe cannot
        // fire until the panel closes.
        if (panel != Panel.Home) {
            return when (swipe) {
                Swipe.Up, Swipe.Down -> SurfaceAction.Close
                Swipe.Left, Swipe.Right -> SurfaceAction.None
            }
        }
        // An unbound slot resolves to None through the null case of toSurfaceAction.
        return bindings.get(slot).toSurfaceAction(rightHalf)
    }
}
