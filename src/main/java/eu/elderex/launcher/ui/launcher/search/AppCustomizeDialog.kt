/*
 * Shows a dialog that lets the user rename one app and pick its icon, and saves both choices as
 * per-app overrides. The dialog keeps three pieces of state: the typed label, the icon search text
 * and the selected icon. Two background loaders fill the icon grid. One loads the pack icons that
 * match this app's component. The other loads search results whenever the query changes. Apply
 * writes both overrides through the registry's override store and closes the dialog. IconChoice
 * draws each grid cell, including the leading cell for the app's original icon.
 */
package eu.elderex.launcher.ui.launcher.search

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.core.graphics.drawable.toBitmap

import eu.elderex.launcher.R
import eu.elderex.launcher.ui.component.LauncherCard
import eu.elderex.launcher.ui.icon.IconPacks
import eu.elderex.launcher.ui.icon.rememberAppIconPainter
import eu.elderex.launcher.ui.launcher.apps.AppEntry
import eu.elderex.launcher.ui.launcher.apps.AppRegistry
import eu.elderex.launcher.ui.launcher.apps.PackIcon

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Action-mode "Customise" — rename and re-icon an app. The package's
 * icon-pack icons are surfaced as a scrollable grid next to the original
 * icon; Apply writes the label and icon overrides from [AppRegistry].
 */
@Composable
fun AppCustomizeDialog(app: AppEntry, onDismiss: () -> Unit) {
    // The same override store is read for the starting icon selection and written to when Apply is
    // pressed.
    val overrides = AppRegistry.overrides()
    // This one pixel size is used both for the original-icon painter and for rasterising pack
    // drawables, so every tile is the same size; for example, 48dp at density 2.0 gives 96 px.
    val sizePx = with(LocalDensity.current) { 48.dp.roundToPx() }
    val context = LocalContext.current

    // State is keyed on app.key, so showing the dialog for another app resets the name, query
    // and selection.
    var label by remember(app.key) { mutableStateOf(app.displayLabel) }
    var iconQuery by remember(app.key) { mutableStateOf("") }
    var selectedIcon by remember(app.key) {
        // A null selection means the app's original icon; an existing override wins over
        // app.icon.
        mutableStateOf(overrides.icon(app.key) ?: app.icon)
    }
    // Snapshot of the app taken once per key, so Apply compares against the label as it stood
    // when the dialog opened; without its icon override it paints the original tile.
    val target = remember(app.key) { app.copy(icon = null) }
    // The list starts empty, so until the load on Dispatchers.IO finishes the grid shows only the
    // original tile; it reloads only when app.key changes.
    val packIcons by produceState(initialValue = emptyList<IconPacks.PackIcon>(), app.key) {
        value = withContext(Dispatchers.IO) { IconPacks.iconsFor(context, app.componentName) }
    }
    // Keyed on iconQuery, so each edit relaunches the producer and cancels the one still running;
    // this way an older, slower search cannot overwrite newer results.
    val searchResults by produceState(
        initialValue = emptyList<IconPacks.PackIcon>(),
        iconQuery
    ) {
        // A blank query, including one of spaces only, returns an empty list at once without
        // touching IO.
        value = if (iconQuery.isBlank()) {
            emptyList()
        } else {
            withContext(Dispatchers.IO) {
                IconPacks.searchIcons(context, iconQuery)
            }
        }
    }

    // Dismissing by back or by tapping outside calls onDismiss directly, so nothing is written.
    Dialog(onDismissRequest = onDismiss) {
        LauncherCard(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.surface
        ) {
            Column(modifier = Modifier.padding(20.dp)) {
                Text(
                    text = stringResource(R.string.app_action_customise),
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurface
                )
                Spacer(Modifier.height(4.dp))

                SectionHeader(stringResource(R.string.app_customise_name))
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = label,
                    onValueChange = { label = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = MaterialTheme.typography.bodyLarge,
                    shape = RoundedCornerShape(2.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = MaterialTheme.colorScheme.primary,
                        unfocusedBorderColor = MaterialTheme.colorScheme.outlineVariant,
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent
                    ),
                    singleLine = true
                )

                Spacer(Modifier.height(20.dp))

                SectionHeader(stringResource(R.string.app_customise_icon))
                Spacer(Modifier.height(6.dp))
                OutlinedTextField(
                    value = iconQuery,
                    onValueChange = { iconQuery = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = MaterialTheme.typography.bodyMedium,
                    placeholder = {
                        Text(
                            text = stringResource(R.string.app_customise_search_icons),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall
                        )
                    },
                    shape = RoundedCornerShape(2.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = MaterialTheme.colorScheme.primary,
                        unfocusedBorderColor = MaterialTheme.colorScheme.outlineVariant,
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent
                    ),
                    singleLine = true
                )
                Spacer(Modifier.height(8.dp))

                // Deduplication is needed because the grid keys below are built from the same
                // package/drawable pair, and duplicate keys in a lazy grid throw; for example, two
                // results from the same pack and drawable collapse into the first one.
                val visibleIcons = remember(iconQuery, packIcons, searchResults) {
                    val source = if (iconQuery.isBlank()) packIcons else searchResults
                    source.distinctBy { it.packPackage to it.drawableName }
                }

                // The grid is capped at 200dp tall so a long result list scrolls inside the dialog
                // instead of pushing the buttons off screen.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(5),
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 200.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Every pack key contains a '/', so this fixed key can never collide with one
                    // of them; the cell counts as selected whenever selectedIcon is null.
                    item(key = "original") {
                        IconChoice(
                            selected = selectedIcon == null,
                            painter = rememberAppIconPainter(target, sizePx),
                            label = stringResource(R.string.app_customise_original),
                            onClick = { selectedIcon = null }
                        )
                    }
                    items(visibleIcons, key = { "${it.packPackage}/${it.drawableName}" }) { pack ->
                        val painter = remember(pack.packPackage, pack.drawableName) {
                            // If converting the drawable throws, the painter is null and the cell
                            // is drawn as an empty tile instead of crashing the dialog; mutate()
                            // gives this instance its own state, separate from other drawables
                            // loaded from the same resource.
                            runCatching {
                                BitmapPainter(pack.drawable.mutate().toBitmap(sizePx, sizePx).asImageBitmap())
                            }.getOrNull()
                        }
                        // Selection is matched by package and drawable name, the same identity
                        // used for deduplication and keys; a chosen icon stays selected even after
                        // a new search hides it from the grid.
                        val selected = selectedIcon?.packPackage == pack.packPackage &&
                            selectedIcon?.drawableName == pack.drawableName
                        IconChoice(
                            selected = selected,
                            painter = painter,
                            label = pack.drawableName.replace('_', ' '),
                            onClick = {
                                selectedIcon = PackIcon(pack.packPackage, pack.drawableName)
                            }
                        )
                    }
                }

                Spacer(Modifier.height(20.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End
                ) {
                    // Cancel discards every edit; no override is touched.
                    TextButton(
                        onClick = onDismiss,
                        shape = RoundedCornerShape(2.dp)
                    ) {
                        Text(
                            stringResource(R.string.action_cancel),
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    Spacer(Modifier.width(8.dp))
                    Button(
                        onClick = {
                            if (label.isNotBlank() && label != target.label) {
                                overrides.setLabel(target.key, label)
                            } else {
                                overrides.setLabel(target.key, null)
                            }
                            overrides.setIcon(target.key, selectedIcon)
                            onDismiss()
                        },
                        shape = RoundedCornerShape(2.dp)
                    ) {
                        Text(
                            stringResource(R.string.action_apply),
                            color = MaterialTheme.colorScheme.onPrimary
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one selectable icon tile: a 52dp rounded box tinted when selected, holding the painter if
 * there is one, with an optional one-line caption underneath.
 */
@Composable
fun IconChoice(
    selected: Boolean,
    painter: Painter?,
    label: String?,
    onClick: () -> Unit
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        Box(
            modifier = Modifier
                .size(52.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(
                    if (selected) {
                        // A selected tile gets an 18% alpha wash of the primary colour, so the
                        // icon stays visible through the highlight.
                        MaterialTheme.colorScheme.primary.copy(alpha = 0.18f)
                    } else {
                        MaterialTheme.colorScheme.surfaceContainerHighest
                    }
                )
                .clickable(onClick = onClick)
                .padding(6.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // A null painter, for example from a failed bitmap conversion, leaves the tile blank
            // but still tappable.
            painter?.let {
                Image(painter = it, contentDescription = null)
            }
        }

        if (label != null) {
            Text(
                text = label,
                modifier = Modifier
                    .padding(top = 4.dp)
                    .width(52.dp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.Center,
                softWrap = false,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
