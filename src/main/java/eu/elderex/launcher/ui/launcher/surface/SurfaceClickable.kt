package eu.elderex.launcher.ui.launcher.surface

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp

import eu.elderex.launcher.design.Haptics

/**
 * Soft click with a `moved` haptic tick after the pointer is released.
 *
 * The gesture is tracked on the `Main` pass without consuming the down or the moves, so handlers
 * further up the chain (e.g. a scrolling parent) still see them. The click is dropped once the
 * pointer is consumed elsewhere or moves past the touch slop; only the final up is consumed.
 *
 * It does not claim `Modifier.clickable`'s accessibility semantics.
 */
fun Modifier.surfaceClickable(enabled: Boolean = true, onClick: () -> Unit): Modifier = composed {
    // When disabled, no pointer input is installed at all, so touches pass through unchanged.
    if (!enabled) return@composed this
    // Reading through this State lets the handler run the newest onClick while staying the same
    // instance, so pointerInput is not restarted on every recomposition.
    val currentOnClick = rememberUpdatedState(onClick)
    val view = LocalView.current
    val handler: PointerInputEventHandler = remember(view, currentOnClick) {
        PointerInputEventHandler {
            awaitEachGesture {
                // Tracking also starts on a down that a child already consumed, so the click still
                // works over consuming children.
                val down = awaitFirstDown(requireUnconsumed = false)
                val touchSlop = viewConfiguration.touchSlop
                // This margin applies only to the release check. For example, 8dp is 22px at
                // density 2.75.
                val tolerance = 8.dp.toPx()
                while (true) {
                    val event = awaitPointerEvent(PointerEventPass.Main)
                    // If the tracked pointer is missing from an event, it was removed, so the
                    // gesture ends without a click.
                    val change = event.changes.firstOrNull { it.id == down.id } ?: return@awaitEachGesture
                    // Stop listening if anything else consumed this pointer (a gesture detector claiming a drag) or
                    // the finger wandered: a move past slop means a scroll/drag we must not turn into a click.
                    if (change.isConsumed || (change.position - down.position).getDistance() > touchSlop) return@awaitEachGesture
                    if (change.changedToUp()) {
                        // Lenient bounds: a release just outside the view still triggers the click.
                        val withinView = change.position.x in -tolerance..(size.width + tolerance) &&
                            change.position.y in -tolerance..(size.height + tolerance)
                        if (withinView) {
                            // Only a click consumes the up, so ancestors do not also act on this
                            // release.
                            change.consume()
                            Haptics.moved(view)
                            currentOnClick.value()
                        }
                        return@awaitEachGesture
                    }
                }
            }
        }
    }
    pointerInput(enabled, handler)
}

/**
 * Click plus an optional long-press, without indication. The long-press gives a `pressed` haptic
 * tick, the click a `moved` one.
 */
fun Modifier.surfaceCombinedClickable(
    enabled: Boolean = true,
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit,
): Modifier = composed {
    val source = remember { MutableInteractionSource() }
    val view = LocalView.current
    val longClickWrapper = onLongClick?.let { longClick ->
        remember(view, longClick) {
            {
                Haptics.pressed(view)
                longClick()
            }
        }
    }
    val clickWrapper = remember(view, onClick) {
        {
            Haptics.moved(view)
            onClick()
        }
    }
    combinedClickable(
        interactionSource = source,
        indication = null,
        enabled = enabled,
        onLongClick = longClickWrapper,
        onClick = clickWrapper,
    )
}
