/*
 * Keeps the surface state as one Compose state snapshot and swaps in a whole new copy on each
 * change. Opening sets target to 1. Closing sets target to 0 and raises closing, and the panel
 * stays as it is until finishClose turns it into Home. Gesture calls move progress, axis and the
 * drag flags, with track and providerDragged keeping progress within 0..1.
 */
package eu.elderex.launcher.ui.launcher.surface

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class SurfaceStore(initialPanel: Panel) {
    /**
     * A non-Home start panel gets progress and target 1, so it shows fully open without animating.
     */
    var state: SurfaceSnapshot by mutableStateOf(
        SurfaceSnapshot(
            panel = initialPanel,
            progress = if (initialPanel == Panel.Home) 0f else 1f,
            target = if (initialPanel == Panel.Home) 0f else 1f,
        )
    )

    fun open(panel: Panel) {
        // Opening Home is handled as a close, so Home never gets target 1.
        if (panel == Panel.Home) {
            close()
            return
        }
        // An open during a drag or an active gesture counts as a drag open. openDirection keeps
        // its earlier value when no swipe direction is set.
        val dragging = state.dragging || state.gestureActive
        state = state.copy(
            panel = panel,
            target = 1f,
            axis = null,
            closing = false,
            openSource = if (dragging) OpenSource.Drag else OpenSource.Tap,
            openDirection = state.direction ?: state.openDirection,
        )
    }

    /**
     * Switches the panel without touching progress or target, so later track calls drive the
     * reveal.
     */
    fun preview(panel: Panel) {
        if (panel == Panel.Home) return
        state = state.copy(panel = panel, axis = null, closing = false, openSource = OpenSource.Drag, openDirection = state.direction)
    }

    /**
     * Returns false only when Home already shows.
     */
    fun close(): Boolean {
        if (state.panel == Panel.Home) return false
        // A repeat close after progress has reached 0 finishes at once. For example, closing with
        // progress 0f calls finishClose, and the panel becomes Home.
        if (state.closing && state.progress <= 0f) {
            finishClose()
            return true
        }
        if (state.closing) return true
        // Progress is left as it is for the animation to carry toward target 0.
        state = state.copy(target = 0f, axis = null, dragging = false, dragDismissEnabled = true, closing = true)
        return true
    }

    /** The home-button binding, set by the surface; run when the home key finds Home showing. */
    var homeButton: () -> Unit = {}

    /** The home key: brings an open panel back home, or runs the home-button binding on Home. */
    fun arriveHome() {
        // A Launching panel is not closed. It is reset straight to Home without running the
        // binding.
        if (state.panel != Panel.Home && state.panel !is Panel.Launching) { close(); return }
        val atHome = state.panel == Panel.Home
        reset()
        if (atHome) homeButton()
    }

    fun finishClose() {
        // Does nothing unless a close is running, because open clears closing.
        if (!state.closing) return
        state = state.copy(panel = Panel.Home, progress = 0f, target = 0f, direction = null, closing = false)
    }

    fun reset() {
        // Replaces the whole snapshot, so velocity, the flags and dragDismissEnabled go back to
        // their defaults.
        state = SurfaceSnapshot(panel = Panel.Home)
    }

    fun settle(open: Boolean) {
        // On Home, settle(true) falls through to close, which changes nothing.
        if (open && state.panel != Panel.Home) state = state.copy(target = 1f, axis = null) else close()
    }

    fun endTap() {
        state = state.copy(axis = null, dragging = false, gestureActive = false)
    }

    fun providerDragged(progress: Float) {
        if (state.panel == Panel.Home || state.closing) return
        // Clamps progress, so 1.3 becomes 1.
        state = state.copy(progress = progress.coerceIn(0f, 1f), dragging = true, gestureActive = true)
    }

    fun providerReleased(open: Boolean) {
        state = state.copy(axis = null, dragging = false, gestureActive = false)
        // Skipping close while closing keeps a release from ending the close at once when progress
        // is already 0.
        if (open && state.panel != Panel.Home) state = state.copy(target = 1f) else if (!state.closing) close()
    }

    fun beginGesture() {
        // A running close is finished first, so the gesture starts from Home with progress 0.
        if (state.closing) finishClose()
        state = state.copy(
            progress = if (state.panel == Panel.Home) 0f else 1f,
            axis = null,
            dragging = false,
            gestureActive = true,
            settleVelocity = 0f,
        )
    }

    fun decideAxis(axis: GestureAxis, swipe: Swipe) {
        state = state.copy(axis = axis, direction = swipe, dragging = true)
    }

    fun track(progress: Float) {
        state = state.copy(progress = progress.coerceIn(0f, 1f))
    }

    /**
     * Snaps progress to the panel's rest value but leaves target and closing unchanged.
     */
    fun restore(panel: Panel) {
        state = state.copy(
            panel = panel,
            progress = if (panel == Panel.Home) 0f else 1f,
            axis = null,
            direction = if (panel == Panel.Home) null else state.direction,
            dragging = false,
            gestureActive = false,
        )
    }

    fun holdOpen() {
        // Target is left unchanged.
        state = state.copy(progress = 1f, axis = null)
    }

    fun clearGesture() {
        state = state.copy(axis = null, dragging = false, gestureActive = false)
    }

    fun releaseVelocity(velocity: Float) {
        state = state.copy(settleVelocity = velocity)
    }

    fun clearSettleVelocity() {
        if (state.settleVelocity == 0f) return
        state = state.copy(settleVelocity = 0f)
    }

    fun animateTo(progress: Float) {
        // Unlike track, this does not clamp progress.
        state = state.copy(progress = progress)
    }

    fun setDismissable(value: Boolean) { state = state.copy(dragDismissEnabled = value) }
}
