/*
 * Shows a full-screen launch card for one app entry and, once its host panel is active, starts
 * that app after a short pause. The composable draws the icon, label and spinner. A keyed effect
 * then records the start time on SurfaceController and launches with custom animations. If the
 * launch fails it closes the host; otherwise it notifies the shared activity and holds the
 * coroutine open while the launcher stays started.
 */
package eu.elderex.launcher.ui.launcher.surface

import android.app.ActivityOptions
import android.os.SystemClock
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import eu.elderex.launcher.R
import eu.elderex.launcher.design.Tokens
import eu.elderex.launcher.platform.SharedLauncherActivity
import eu.elderex.launcher.ui.icon.rememberAppIconPainter
import eu.elderex.launcher.ui.launcher.apps.AppEntry
import eu.elderex.launcher.ui.launcher.apps.launch
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

@Composable
fun AppsPanel(entry: AppEntry, modifier: Modifier, host: PanelHost) {
    // Without a hosting activity nothing is drawn and no launch is attempted, since both the
    // animation options and the launch need the activity.
    val activity = LocalActivity.current ?: return
    // Converts 96dp to pixels so the icon is loaded at the size it is drawn; at density 2.0 this
    // requests 192 px.
    val iconPx = with(LocalDensity.current) { 96.dp.roundToPx() }
    val icon = rememberAppIconPainter(entry, iconPx)

    // Full-screen card with the app's icon, label and a spinner while it launches.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Tokens.colors.windowBg),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A null painter only leaves out the image; the label and spinner still show.
            if (icon != null) {
                Image(
                    painter = icon,
                    contentDescription = null,
                    modifier = Modifier
                        .size(96.dp)
                        .clip(RoundedCornerShape(2.dp)),
                )
            }
            Text(
                text = entry.displayLabel,
                modifier = Modifier.padding(top = 20.dp),
                color = Tokens.colors.dimFg,
                style = MaterialTheme.typography.titleMedium,
            )
            CircularProgressIndicator(
                modifier = Modifier
                    .padding(top = 28.dp)
                    .size(22.dp),
                color = Tokens.colors.accent,
                strokeWidth = 2.dp,
            )
        }
    }

    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keying on entry.key and host.isActive restarts the effect when either changes, cancelling
    // any pending delay or wait loop of the previous run.
    LaunchedEffect(entry.key, host.isActive) {
        if (!host.isActive) return@LaunchedEffect

        // Show the card briefly before starting the app.
        SurfaceController.launchStartedAt = SystemClock.uptimeMillis()
        // If the effect is cancelled during this pause, for example because the host becomes
        // inactive, the app is never launched.
        delay(320.milliseconds)

        val options = ActivityOptions
            .makeCustomAnimation(activity, R.anim.app_open_enter, R.anim.stay)
            .toBundle()
        val started = entry.launch(activity, options)
        // On failure the panel is closed instead of being left spinning.
        if (!started) {
            host.close()
            return@LaunchedEffect
        }

        (activity as? SharedLauncherActivity)?.onAppLaunched()

        // Wait while the launcher stays started, for at most 10 seconds.
        val deadline = System.currentTimeMillis() + 10_000L
        // Holding the coroutine here keeps the card on screen while the launched app comes
        // forward; the loop also ends if the effect is cancelled.
        while (
            lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) &&
            System.currentTimeMillis() < deadline
        ) {
            // Polling every 50 ms gives about 200 checks before the deadline.
            delay(50.milliseconds)
        }
    }
}
