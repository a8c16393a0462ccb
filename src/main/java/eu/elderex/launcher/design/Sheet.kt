package eu.elderex.launcher.design

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

val ScrimColor = Color.Black

@Composable
fun DragHandle() {
  Box(
    modifier = Modifier.fillMaxWidth().height(24.dp),
    contentAlignment = Alignment.Center,
  ) {
    Box(
      modifier =
        Modifier.size(Metrics.dragHandleWidth, Metrics.dragHandleHeight)
          .background(
            MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f),
            RoundedCornerShape(Metrics.buttonRadius),
          )
    )
  }
}

/**
 * Bottom sheet: a rounded-top surface anchored to the bottom over a scrim. It springs in on open,
 * slides out on close, and can be dragged down to dismiss.
 */
@Composable
fun Sheet(
  expanded: Boolean,
  dismissible: Boolean = true,
  onDismissRequest: () -> Unit = {},
  content: @Composable () -> Unit,
) {
  // Stays true after expanded turns false, so the sheet remains composed until close() has slid it
  // out; only close() sets it back to false.
  var alive by remember { mutableStateOf(expanded) }
  LaunchedEffect(expanded) {
    if (expanded) {
      alive = true
    }
  }
  // Returning here drops all state remembered below, so each new open starts from offset 0 with
  // entered false.
  if (!alive) {
    return
  }

  val focusManager = LocalFocusManager.current

  // Clear whatever held focus beneath the sheet when it opens.
  LaunchedEffect(Unit) { focusManager.clearFocus(force = true) }
  val reduced = reducedMotion()
  val offset = remember { Animatable(0f) } // settled offset from rest (px), springs to 0
  val drag = remember { mutableFloatStateOf(0f) } // live drag delta
  val height = remember { mutableIntStateOf(0) }
  val entered = remember { mutableStateOf(false) }
  val scope = rememberCoroutineScope()

  suspend fun close() {
    val h = height.intValue.toFloat()
    // With no measured height there is nothing to slide, so the sheet is removed at once.
    if (h > 0f) offset.animateTo(h, Motion.tween(240, easing = Motion.easeIn, reduced = reduced))
    alive = false
    onDismissRequest()
  }

  suspend fun settle(velocity: Float) { // finger up: dismiss or spring back
    // Folds the live drag into the animatable before zeroing it, so the drawn translation (offset
    // + drag) does not jump.
    val current = (offset.value + drag.floatValue).coerceAtLeast(0f)
    drag.floatValue = 0f
    offset.snapTo(current)
    if (dismissible && SheetDrag.shouldDismiss(current, height.intValue.toFloat(), velocity)) {
      close()
    } else {
      offset.animateTo(
        0f,
        if (reduced) Motion.settle() else SpringSpec(stiffness = 600f),
      )
    }
  }

  // Enter animation: once the height is known, start below the fold and spring to rest. A
  // collapse runs the close animation.
  LaunchedEffect(height.intValue > 0, expanded) {
    // A collapse from the caller also goes through close(), so onDismissRequest fires then as
    // well.
    if (!expanded) {
      // Next open may spring in again. (Close animation is driven solely by close().)
      entered.value = false
      close()
    } else if (!entered.value && height.intValue > 0 && offset.value == 0f && drag.floatValue == 0f) {
      // Just entered: begin below the fold and spring up once the height is known.
      entered.value = true
      // Snapping to the full height puts the sheet's top edge at the bottom of the container,
      // fully out of view.
      offset.snapTo(height.intValue.toFloat())
      offset.animateTo(
        0f,
        if (reduced) Motion.tween(0) else spring(dampingRatio = 0.88f, stiffness = 240f, visibilityThreshold = 0.5f),
      )
    }
  }

  BackHandler(enabled = dismissible) { scope.launch { close() } }

  val travel = height.intValue.toFloat()
  val progress = SheetDrag.progress(offset.value + drag.floatValue, travel)
  // 0.30 when the sheet is at rest; at progress 0.5 it is 0.15.
  val scrimAlpha = 0.30f * (1f - progress) // scrim fades as the sheet slides away

  Layer {
    // The container carries the ime padding, so the sheet - anchored to the bottom of this Box -
    // sits above the keyboard.
    BoxWithConstraints(
        modifier =
          Modifier.fillMaxSize()
            .imePadding()
            .background(ScrimColor.copy(alpha = scrimAlpha))
            // Springs back to 1:1 as the sheet slides away.
            .then(
              Modifier.graphicsLayer {
                val scale = 1f - 0.04f * progress // settles at 1.00 as the sheet slides away
                scaleX = scale
                scaleY = scale
                // Scales toward the bottom edge, so the sheet's anchor stays in place.
                transformOrigin = TransformOrigin(0.5f, 1f)
              }
            ),
      ) {
        // Scrim click region: a tap outside the sheet dismisses it, without an indication.
        val scrimInteraction = remember { MutableInteractionSource() }
        // Placed before the Surface so the sheet sits above it and taps on the sheet never reach
        // this dismiss target.
        Box(
          modifier =
            Modifier.fillMaxSize().clickable(
              interactionSource = scrimInteraction,
              indication = null,
              enabled = dismissible,
              onClick = { scope.launch { close() } },
            )
        )

        val popoverBg = Tokens.colors.popoverBg
        Surface(
          modifier =
            Modifier.statusBarsPadding()
              .align(Alignment.BottomCenter)
              // Caps the sheet's width on wide screens; the cap comes first, so the fill stays
              // within it.
              .widthIn(max = 640.dp)
              .fillMaxWidth()
              .heightIn(min = Metrics.sheetMinHeight, max = maxHeight)
              .onSizeChanged { height.intValue = it.height }
              .nestedScroll(
                remember(dismissible) {
                  SheetNestedScroll(
                    dismissible = dismissible,
                    heightPx = { height.intValue.toFloat() },
                    currentDrag = { drag.floatValue },
                    onDrag = { drag.floatValue = it },
                    onSettle = { scope.launch { settle(it) } },
                  )
                }
              )
              .graphicsLayer { translationY = offset.value + drag.floatValue }
              // Drags from anywhere on the sheet, kept between 0 and the sheet's height.
              .draggable(
                state =
                  rememberDraggableState { delta ->
                    drag.floatValue = (drag.floatValue + delta).coerceIn(0f, height.intValue.toFloat())
                  },
                orientation = Orientation.Vertical,
                enabled = dismissible,
                onDragStopped = { velocity -> scope.launch { settle(velocity) } },
              ),
          shape = RoundedCornerShape(Metrics.popoverRadius, Metrics.popoverRadius),
          color = popoverBg,
          shadowElevation = 12.dp,
        ) {
          Column(
            modifier = Modifier.fillMaxWidth().navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
          ) {
            DragHandle()
            content()
          }
        }
      }
  }
}

// Lets user scrolls that the sheet's content leaves unconsumed downwards drag the sheet down,
// and settles the sheet when such a fling ends.
fun SheetNestedScroll(
  dismissible: Boolean,
  heightPx: () -> Float,
  currentDrag: () -> Float,
  onDrag: (Float) -> Unit,
  onSettle: (pointsPerSecond: Float) -> Unit,
): NestedScrollConnection =
  object : NestedScrollConnection {
    override fun onPostScroll(
      consumed: Offset,
      available: Offset,
      source: NestedScrollSource,
    ): Offset {
      // Only downward leftovers from direct touch move the sheet. Fling-driven leftovers are left
      // to onPostFling.
      if (!dismissible || source != NestedScrollSource.UserInput || available.y <= 0f) {
        return Offset.Zero
      }
      val h = heightPx()
      // Before the first measurement there is no range to drag in.
      if (h <= 0f) {
        return Offset.Zero
      }
      val next = (currentDrag() + available.y).coerceIn(0f, h)
      // Reports only what the clamp allowed. With drag 100, height 300 and 250 available, next is
      // 300 and 200 is consumed; the remaining 50 passes on.
      val used = next - currentDrag()
      onDrag(next)
      return Offset(0f, used)
    }

    override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
      // With no drag in progress the fling belongs to the content, and the sheet stays put.
      if (!dismissible || currentDrag() <= 0f) {
        return Velocity.Zero
      }
      onSettle(available.y)
      // All remaining velocity is claimed, since settle() decides the sheet's motion from here.
      return Velocity(0f, available.y)
    }
  }
