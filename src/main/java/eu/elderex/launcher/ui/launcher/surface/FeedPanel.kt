package eu.elderex.launcher.ui.launcher.surface

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import eu.elderex.launcher.feed.FeedConnection

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

@Composable
fun FeedPanel(connection: FeedConnection?, modifier: Modifier, host: PanelHost) {
    if (connection == null) {
        Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(
                modifier = Modifier
                    .padding(32.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(
                        if (MaterialTheme.colorScheme.background.luminance() < 0.5f) {
                            // A dark or light scrim is picked from the background luminance so the
                            // message stays readable.
                            Color(0xFF080B11).copy(alpha = 0.72f)
                        } else {
                            Color.White.copy(alpha = 0.72f)
                        },
                    )
                    .padding(horizontal = 24.dp, vertical = 20.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = "NCSK Feed is not installed",
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    text = "Install NCSK Feed and select it as the feed provider in settings to use this page.",
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                )
            }
        }
        return
    }

    val overlayReady by connection.overlayReady.collectAsState(initial = false)

    // True while the provider drives the panel with its own reported scroll; the panel progress is then
    // not mirrored into the provider.
    var providerDriving by remember { mutableStateOf(false) }

    // Once the overlay is attached, mirror the panel progress into the provider's scroll position.
    LaunchedEffect(connection, overlayReady) {
        if (!overlayReady || connection == null) return@LaunchedEffect
        connection.beginDrag()
        // NaN compares unequal to every float, so the first progress value is always sent.
        var lastSent = Float.NaN
        // While the provider is driving, the flow emits null and is filtered out, so the panel's
        // own progress is never echoed back into the provider. Mirroring resumes once a release
        // resets providerDriving.
        snapshotFlow { if (providerDriving) null else host.progress } // freeze once the provider takes over
            .filterNotNull()
            .collect { p ->
                if (p != lastSent) {
                    lastSent = p
                    connection.moveTo(p)
                }
            }
    }

    // When the panel becomes active, end the drag and show the overlay.
    LaunchedEffect(connection, overlayReady) {
        if (!overlayReady || connection == null) return@LaunchedEffect
        // snapshotFlow emits the current value, then only changes, so endDrag and show run on each
        // transition to active.
        snapshotFlow { host.isActive }.collect { active ->
            if (active) {
                connection.endDrag()
                connection.show()
            }
        }
    }

    // Safety net: if the overlay isn't ready once the panel is active, close the panel after a short grace period.
    LaunchedEffect(connection, overlayReady) {
        if (overlayReady || connection == null) return@LaunchedEffect
        // Suspends until the panel first becomes active; an inactive panel is never closed here.
        snapshotFlow { host.isActive }.first { it }
        delay(1500)
        // If the overlay becomes ready during the wait, the overlayReady key change cancels this
        // effect before close is reached.
        if (!overlayReady) host.close()
    }

    // Mirror the provider's reported scroll into the panel: the ends of the range release it,
    // values in between drag it.
    LaunchedEffect(connection, overlayReady) {
        if (!overlayReady || connection == null) return@LaunchedEffect
        connection.reportedScroll.collect { scroll ->
            when {
                // Values at or past either end count as a release, not a drag. Clearing
                // providerDriving lets panel progress flow to the provider again.
                scroll <= 0f -> { providerDriving = false; host.providerReleased(false) }
                scroll >= 1f -> { providerDriving = false; host.providerReleased(true) }
                else -> { providerDriving = true; host.providerDragged(scroll) }
            }
        }
    }

    // Keyed on connection alone, so the overlay is hidden only when the connection changes or the
    // panel leaves composition.
    DisposableEffect(connection) {
        onDispose {
            connection?.endDrag()
            connection?.hide()
        }
    }
}
