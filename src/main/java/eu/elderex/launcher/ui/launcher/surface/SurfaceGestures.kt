package eu.elderex.launcher.ui.launcher.surface

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalView
import eu.elderex.launcher.design.Haptics
import kotlin.math.abs

/**
 * The single gesture reader for the launcher surface. Each gesture resolves an
 * axis and a [SurfaceAction], tracks the reveal while dragging and commits or
 * cancels on release. A drag that a nested scrollable child already consumed
 * is backed off and the starting panel restored.
 */
fun Modifier.surfaceGestures(
    store: SurfaceStore,
    bindings: GestureBindings,
    previewFor: (SurfaceAction) -> Panel?,
    onAction: (SurfaceAction) -> Unit,
): Modifier = composed {
    val density = LocalDensity.current.density
    val haptic = LocalHapticFeedback.current
    // View used for the extra haptic when the threshold is crossed.
    val view = LocalView.current
    val bindingsState = rememberUpdatedState(bindings)
    val previewForState = rememberUpdatedState(previewFor)
    val onActionState = rememberUpdatedState(onAction)
    // Latched when a nested scrollable child scrolls during the gesture;
    // remembered once so the connection's identity stays stable.
    val childConsumed = remember { mutableStateOf(false) }
    val nestedConnection = remember {
        object : NestedScrollConnection {
            // Any non-zero pre-scroll marks the gesture as taken by a child.
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                if (available != Offset.Zero) childConsumed.value = true
                return Offset.Zero
            }
        }
    }

    // Note: this pointerInput keys on store only. Bindings, previewFor and onAction
    // are read through rememberUpdatedState, so a binding change or a new lambda
    // never restarts the gesture reader.
    nestedScroll(nestedConnection).pointerInput(store) {
        awaitEachGesture {
            // Passing requireUnconsumed = false lets a down already consumed by a child still
            // start a gesture, so that child scrolling can be detected.
            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Main)
            if (store.state.locked) return@awaitEachGesture
            if (GestureEngine.isEdgeStart(down.position.x, size.width.toFloat(), density)) {
                // Gestures starting at the screen edge are ignored.
                return@awaitEachGesture
            }
            // A pending close is finished first, so opened records the panel actually showing when
            // the gesture starts.
            if (store.state.closing) store.finishClose()
            val opened = store.state.panel
            store.beginGesture()
            // The latch is reset for each gesture; otherwise a scroll from an earlier gesture
            // would back off this one.
            childConsumed.value = false

            val velocityTracker = VelocityTracker()
            val origin = down.position
            var totalX = 0f
            var totalY = 0f
            var axis: GestureAxis? = null
            var action: SurfaceAction? = null
            var peak = 0f
            // The threshold haptic fires at most once per gesture.
            var thresholdHapticFired = false

            var event = awaitPointerEvent(PointerEventPass.Main)
            while (true) {
                // Losing the tracked pointer ends the gesture as a tap, not a drag.
                val change = event.changes.firstOrNull { it.id == down.id } ?: run {
                    store.endTap()
                    return@awaitEachGesture
                }
                velocityTracker.addPosition(change.uptimeMillis, change.position)
                totalX = change.position.x - origin.x
                totalY = change.position.y - origin.y
                val travel = abs(totalX) + abs(totalY)
                // Tap slop uses Manhattan distance: at density 3, 24 px. For example, 15 px across
                // plus 10 px down counts as a drag.
                val movedPastTap = travel > 8f * density
                // Back off if a scrollable child already consumed this gesture.
                if ((childConsumed.value || change.isConsumed) && movedPastTap) {
                    resetDrag(store, opened)
                    return@awaitEachGesture
                }

                if (axis == null) {
                    // The axis slop is 8 dp on Home and 28 dp on other panels. Until it is passed,
                    // a release ends the gesture as a tap.
                    axis = GestureEngine.resolveAxis(totalX, totalY, (if (opened == Panel.Home) 8f else 28f) * density)
                    if (axis == null) {
                        if (!change.pressed) { store.endTap(); return@awaitEachGesture }
                        event = awaitPointerEvent(PointerEventPass.Main)
                        continue
                    }
                    val swipe = GestureEngine.swipeFor(axis, totalX, totalY)
                    store.decideAxis(axis, swipe)
                    // With a zero width, rightHalf stays false. With 1080 px, it is true for x at
                    // or above 540.
                    val rightHalf = size.width > 0 && down.position.x >= size.width * 0.5f
                    action = SurfaceActions.resolve(swipe, opened, bindingsState.value, rightHalf).let { resolved ->
                        // Close is only allowed while drag-to-dismiss is enabled.
                        if (resolved is SurfaceAction.Close && !store.state.dragDismissEnabled)
                            SurfaceAction.None
                        else resolved
                    }
                    // Preview the target panel when it differs from the current one.
                    action?.let { previewForState.value(it) }?.takeIf { it != store.state.panel }
                        ?.let { store.preview(it) }
                }

                // Consumption is checked before this line, so only this gesture's own consume is
                // skipped here.
                if (!change.isConsumed) change.consume()
                val vertical = axis == GestureAxis.Vertical
                val distance = abs(if (vertical) totalY else totalX)
                val span = (if (vertical) size.height else size.width).toFloat()
                val reveal = GestureEngine.progress(distance, span)
                // Only Open, Launch and Close track the reveal; Close tracks it inverted.
                val closeReveal = action is SurfaceAction.Close
                if (action is SurfaceAction.Open || action is SurfaceAction.Launch || closeReveal) {
                    store.track(if (closeReveal) 1f - reveal else reveal)
                    // Peak keeps the furthest reveal, so the pull-back check can tell a drag that
                    // went out and then came back.
                    peak = maxOf(peak, reveal)
                }
                // Haptic once the reveal crosses the threshold for an action other than None.
                if (!thresholdHapticFired && reveal >= 0.35f) {
                    val committable = action != null && action != SurfaceAction.None
                    if (committable) {
                        haptic.performHapticFeedback(HapticFeedbackType.GestureThresholdActivate)
                        Haptics.moved(view)
                        thresholdHapticFired = true
                    }
                }
                if (!change.pressed) {
                    // Velocity along the axis, signed in the direction of the drag.
                    val rawVelocity = velocityTracker.calculateVelocity()
                    val velocity = if (vertical) {
                        // The sign is flipped so that positive means moving further in the drag
                        // direction: an upward drag with raw y of -2000 gives 2000.
                        if (totalY < 0f) -rawVelocity.y else rawVelocity.y
                    } else {
                        if (totalX < 0f) -rawVelocity.x else rawVelocity.x
                    }
                    // System actions commit at 10% reveal; all others need 35%.
                    val threshold = if (action is SurfaceAction.System) .10f else 0.35f
                    // Close skips the pull-back check and is judged on 1 minus the stored
                    // progress, because track received its reveal inverted. The fling speed is 800
                    // dp per second, scaled by density.
                    val committed = (action is SurfaceAction.Close || !GestureEngine.cancelledByPullBack(peak, reveal)) &&
                        GestureEngine.shouldCommit(if (closeReveal) 1f - store.state.progress else reveal, velocity, 800f * density, threshold)
                    // Velocity is divided by span to give fractions of the screen per second;
                    // Close negates it to match its inverted reveal.
                    store.releaseVelocity((if (action is SurfaceAction.Close) -velocity else velocity) / span)
                    finishDrag(store, opened, action, committed) { resolvedAction -> onActionState.value(resolvedAction) }
                    return@awaitEachGesture
                }
                event = awaitPointerEvent(PointerEventPass.Main)
            }
        }
    }
}

fun finishDrag(
    store: SurfaceStore,
    opened: Panel,
    action: SurfaceAction?,
    committed: Boolean,
    onAction: (SurfaceAction) -> Unit,
) {
    // Open/Launch settle the reveal, a cancelled Close holds the panel open,
    // anything else restores the panel the gesture started on.
    store.clearGesture()
    when {
        action is SurfaceAction.Open || action is SurfaceAction.Launch -> {
            if (committed) { store.settle(true); onAction(action) } else store.settle(false)
        }
        // A cancelled Close keeps the panel open instead of restoring the start panel.
        action is SurfaceAction.Close -> if (committed) onAction(action) else store.holdOpen()
        // No action or None always restores the starting panel, even when committed is true.
        action == null || action == SurfaceAction.None -> resetDrag(store, opened)
        else -> if (committed) onAction(action) else resetDrag(store, opened)
    }
}

fun resetDrag(store: SurfaceStore, opened: Panel) = store.restore(opened)
