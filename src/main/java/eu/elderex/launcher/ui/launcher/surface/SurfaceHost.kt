/*
 * Draws full-screen base content and, while a panel other than Home is active or a close is still
 * running, a dimming scrim and the panel on top of it. Both layers are driven by the store's
 * progress value, which runs from 0 to 1. A launched effect springs progress toward the store's
 * target whenever no gesture is active, and calls finishClose once a close reaches zero. Other
 * effects ask for a high refresh rate through requestFastDisplayMode while the lifecycle is
 * resumed or the window is focused. The frame-rate request is dropped on pause or disposal.
 */
package eu.elderex.launcher.ui.launcher.surface

import android.app.Activity
import android.view.View
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import eu.elderex.launcher.design.Motion

/**
 * Hosts the base content with the active panel layered over it; draws the panel
 * transform and settles the open value.
 */
@Composable
fun SurfaceHost(
    store: SurfaceStore,
    swipe: Swipe?,
    content: @Composable (modifier: Modifier) -> Unit,
    panelContent: @Composable (Panel, PanelHostState) -> Unit,
) {
    // Settle (spring) unless the finger is actively driving the value.
    LaunchedEffect(store.state.gestureActive, store.state.target) {
        // The effect restarts whenever gestureActive or target changes. Returning here leaves
        // progress under the finger's control, and a restart cancels any spring that is still
        // running.
        if (store.state.gestureActive) return@LaunchedEffect
        if (store.state.progress != store.state.target) {
            // The velocity is read and then cleared, so a fling's speed seeds only this spring and
            // not a later settle.
            val velocity = store.state.settleVelocity
            store.clearSettleVelocity()
            animate(
                initialValue = store.state.progress,
                targetValue = store.state.target,
                initialVelocity = velocity,
                animationSpec = spring(dampingRatio = 0.88f, stiffness = 780f, visibilityThreshold = 0.002f),
            ) { value, _ -> store.animateTo(value) }
            // This only runs after the spring completes. If a new target or gesture cancels the
            // effect, the suspended animate call throws a cancellation and this line is skipped.
            if (store.state.target <= 0f) store.finishClose()
        } else if (store.state.target <= 0f) {
            // When progress already equals a target of zero or below, there is nothing to animate,
            // but the close must still be finished.
            store.finishClose()
        }
    }

    val view = LocalView.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val windowIsFocused = LocalWindowInfo.current.isWindowFocused

    // Request the fast display mode while resumed; release the frame-rate request
    // on ON_PAUSE and when the effect is disposed.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> requestFastDisplayMode(view)
                Lifecycle.Event.ON_PAUSE -> runCatching {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM)
                        view.setRequestedFrameRate(0f)
                }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // An observer added after the resume event does not receive that event, so an owner that
        // is already resumed gets the request immediately.
        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            requestFastDisplayMode(view)
        }
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            runCatching {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM)
                    view.setRequestedFrameRate(0f)
            }
        }
    }
    // While the window is focused, re-request the fast mode a few times.
    LaunchedEffect(windowIsFocused, lifecycleOwner) {
        // Five requests spaced 300 ms apart cover about 1.5 s. The loop is cancelled if focus is
        // lost or the owner changes.
        if (windowIsFocused) repeat(5) { requestFastDisplayMode(view); kotlinx.coroutines.delay(300) }
    }

    Box(Modifier.fillMaxSize()) {
        // Base content always visible. A lightweight scrim fades in behind the panel.
        content(Modifier.fillMaxSize())

        val panel = store.state.panel
        if (panel != Panel.Home) {
            Box(
                Modifier
                    .fillMaxSize()
                    .graphicsLayer { alpha = 0.35f * store.state.progress }
                    .background(Color.Black)
            )
        }

        // The closing flag keeps this block composed even after the panel has switched to Home, so
        // the exit motion stays visible until finishClose.
        if (panel != Panel.Home || store.state.closing) {
            // Entry direction defaults to Up.
            val direction = swipe ?: Swipe.Up
            val kind = PanelMotion.kind(panel)
            // Card-style panels get a clipped surface background; Spotlight, Feed and Launching don't.
            val surfaceKind = panel !is Panel.Spotlight && panel !is Panel.Feed && panel !is Panel.Launching
            val motion = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // (1 - value) drives the offset to 0 at progress = 1 (settled).
                    val remaining = 1f - store.state.progress
                    if (kind == PanelMotion.Kind.Slide) {
                        // The offset shrinks linearly with remaining. At progress 0.25 the panel
                        // sits at 75% of its entry offset, and at progress 1 it sits at 0.
                        translationX = PanelMotion.entryOffsetX(direction, size.width) * remaining
                        translationY = PanelMotion.entryOffsetY(direction, size.height) * remaining
                        alpha = 1f
                    } else {
                        if (store.state.openSource == OpenSource.Drag) {
                            val grabDirection = store.state.openDirection ?: direction
                            // The lift is 64 dp scaled by remaining, so 32 dp at progress 0.5. It
                            // is applied positively for Left and Up, negatively for Right and
                            // Down, and not at all for any other direction.
                            val lift = 64.dp.toPx() * remaining
                            translationX = when (grabDirection) { Swipe.Left -> lift; Swipe.Right -> -lift; else -> 0f }
                            translationY = when (grabDirection) { Swipe.Up -> lift; Swipe.Down -> -lift; else -> 0f }
                            alpha = store.state.progress
                        } else {
                            val value = store.state.progress
                            scaleX = Motion.springIn(value)
                            scaleY = Motion.springIn(value)
                            // Alpha reaches full opacity at one third of progress. For example,
                            // progress 0.2 gives alpha 0.6 while the scale is still growing.
                            alpha = (value * 3f).coerceAtMost(1f)
                        }
                    }
                }
            Box(motion.then(if (surfaceKind) Modifier.clip(RoundedCornerShape(2.dp)).background(MaterialTheme.colorScheme.surface) else Modifier)) {
                panelContent(panel, PanelHostState(direction, store))
            }
        }
    }
}

/**
 * Requests 120 Hz on API 35+ and prefers the highest-refresh display mode at the
 * current resolution. Failures are ignored.
 */
fun requestFastDisplayMode(view: View) {
    runCatching {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            view.setRequestedFrameRate(120f)
        }
        (view.context as? Activity)?.window?.let { window ->
            val display = window.windowManager.defaultDisplay
            val current = display.mode
            @Suppress("DEPRECATION")
            val modes = display.supportedModes
            // Only modes at the current physical resolution qualify, and the highest refresh rate
            // among them wins. When no mode qualifies the result is null and nothing changes.
            val target = modes
                .filter { it.physicalWidth == current.physicalWidth && it.physicalHeight == current.physicalHeight }
                .maxByOrNull { it.refreshRate }
            // Attributes are reassigned only when the preferred id differs, so the repeated calls
            // from the focus loop do not re-apply an unchanged mode.
            if (target != null && window.attributes.preferredDisplayModeId != target.modeId) {
                window.attributes = window.attributes.apply { preferredDisplayModeId = target.modeId }
            }
        }
    }
}
