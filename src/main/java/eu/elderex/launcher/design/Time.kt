package eu.elderex.launcher.design

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.delay

/** Wall-clock millis, tick-refreshed by [ProvideCurrentTime] — what composables ask for when
 *  they need "now" rather than the date/time strings themselves. */
val LocalTime = compositionLocalOf { System.currentTimeMillis() }

/**
 * Provides "now", truncated to the whole second: a [produceState] loop delayed to the next
 * whole second instead of 1000ms after the previous tick, so its phase tracks the system clock
 * instead of slowly drifting off it. [repeatOnLifecycle] keeps the loop running only while the
 * lifecycle is resumed, and restarting it on resume publishes the current second right away.
 */
@Composable
fun ProvideCurrentTime(content: @Composable () -> Unit) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keying on lifecycleOwner restarts the producer if the owner changes.
    val now by produceState(System.currentTimeMillis(), lifecycleOwner) {
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            while (true) {
                val zdt = Instant.now().atZone(ZoneId.systemDefault())
                // Whole-second values repeat within a second. Equal writes do not change the
                // state, so readers recompose about once per second.
                value = zdt.toEpochSecond() * 1000L
                // Uses the nanos from the same reading as value, so the wait lines up with that
                // second.
                delay(ClockTicker.nextDelayMillis(zdt.nano))
            }
        }
    }
    CompositionLocalProvider(LocalTime provides now, content = content)
}
