/*
 * Shows a centered horizontal strip of app icons, one 40dp tappable box per entry. Each icon
 * records its own window bounds after layout and passes them to launch when tapped, so a launch
 * only carries bounds once the icon has been laid out.
 */
package eu.elderex.launcher.ui.launcher.search

import android.graphics.Rect
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import eu.elderex.launcher.ui.launcher.apps.AppEntry
import eu.elderex.launcher.ui.launcher.apps.launch
import eu.elderex.launcher.ui.launcher.surface.surfaceCombinedClickable

/**
 * Row of frequently used apps. Tapping an icon launches the app from the icon's bounds and
 * calls [onAction] when the launch succeeded. Nothing is shown when [entries] is empty.
 */
@Composable
internal fun FrequentAppsRow(
    entries: List<AppEntry>,
    onAction: () -> Unit,
    modifier: Modifier = Modifier,
) {
    if (entries.isEmpty()) return

    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        entries.forEach { entry ->
            key(entry.key) {
                FrequentApp(entry = entry, onAction = onAction)
            }
        }
    }
}

@Composable
private fun FrequentApp(entry: AppEntry, onAction: () -> Unit) {
    val context = LocalContext.current
    // Stays null until the first layout pass, so a click before then launches with null
    // sourceBounds.
    var bounds by remember { mutableStateOf<Rect?>(null) }
    Box(
        modifier = Modifier
            .size(40.dp)
            .onGloballyPositioned { coords: LayoutCoordinates ->
                val pos = coords.positionInWindow()
                // Refreshed on every global position change; toInt truncates, so position (100.7,
                // 200.4) with a 105x105 px size gives Rect(100, 200, 205, 305).
                bounds = Rect(
                    pos.x.toInt(),
                    pos.y.toInt(),
                    (pos.x + coords.size.width).toInt(),
                    (pos.y + coords.size.height).toInt(),
                )
            }
            .semantics { contentDescription = entry.displayLabel }
            .surfaceCombinedClickable(
                onClick = {
                    if (entry.launch(context, sourceBounds = bounds)) onAction()
                },
            )
            .padding(2.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The 34dp icon is centered inside the 36dp padded area.
        entry.AppIcon(34.dp)
    }
}
