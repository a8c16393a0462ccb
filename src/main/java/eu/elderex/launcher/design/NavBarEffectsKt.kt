/*
 * Draws a set of white circles whose count follows the battery charging current, and nothing while
 * the device is not charging. A battery broadcast receiver sets the bubble count, which is zero
 * when not charging. Each new count builds a fresh particle list and restarts a per-frame loop.
 * The loop advances every particle and bumps a frame counter that the Canvas reads to redraw.
 */
@file:JvmName("NavBarEffectsKt")

package eu.elderex.launcher.design

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

import androidx.compose.animation.core.withInfiniteAnimationFrameMillis
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity

import kotlin.math.roundToInt

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@Composable
fun NavBarEffects(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var bubbles by remember { mutableStateOf(0) }

    DisposableEffect(context) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                intent ?: return
                // A missing extra gives -1, which counts as not charging.
                val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
                val charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL
                if (!charging) {
                    bubbles = 0
                    return
                }
                val bm = ctx?.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
                // A missing manager yields 0, and any reading of 0 or below takes the retry path.
                val microAmps = bm?.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW) ?: 0L
                if (microAmps > 0) {
                    // Example: 250000 µA gives 2.5, which rounds to 3 bubbles; 30000 µA gives 0.3,
                    // rounds to 0 and is raised to 1.
                    bubbles = (microAmps / 100_000f).roundToInt().coerceAtLeast(1)
                } else {
                    // Current may not be reported yet right after plugging in; retry once.
                    scope.launch {
                        delay(1_000)
                        val recheck = bm?.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW) ?: 0L
                        // If the current is still not positive, 5 bubbles are used.
                        bubbles = if (recheck > 0) (recheck / 100_000f).roundToInt().coerceAtLeast(1) else 5
                    }
                }
            }
        }
        // The battery broadcast is sticky, so registering returns the last one, which may be null.
        val sticky = context.registerReceiver(receiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        // Handling the sticky intent now sets the first count without waiting for the next
        // broadcast.
        receiver.onReceive(context, sticky)
        onDispose { context.unregisterReceiver(receiver) }
    }

    // An early return here means the particles, the frame loop and the Canvas are skipped.
    if (bubbles <= 0) return

    val density = LocalDensity.current.density
    val particles = remember(bubbles) { List(bubbles) { Particle.random(density) } }
    var frame by remember { mutableFloatStateOf(0f) }
    LaunchedEffect(bubbles) {
        while (isActive) {
            // Suspends until the next frame, so the loop runs once per frame.
            withInfiniteAnimationFrameMillis { _ -> }
            particles.forEach { it.advance(density) }
            frame += 1f
        }
    }

    Canvas(modifier = modifier) {
        // Reading the frame counter makes the canvas redraw on every tick.
        @Suppress("UNUSED_VARIABLE") val tick = frame
        particles.forEach { p ->
            drawCircle(
                color = Color.White,
                radius = p.radius,
                center = Offset(size.width / 2f + p.x, size.height - p.y),
                alpha = p.alpha,
            )
        }
    }
}
