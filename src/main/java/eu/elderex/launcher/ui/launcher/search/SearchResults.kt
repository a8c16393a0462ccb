package eu.elderex.launcher.ui.launcher.search

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Rect
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import eu.elderex.launcher.R
import eu.elderex.launcher.design.Entrance
import eu.elderex.launcher.design.Tokens
import eu.elderex.launcher.design.edgeFade
import eu.elderex.launcher.ui.icon.IconLoader
import eu.elderex.launcher.ui.icon.rememberAppIconPainter
import eu.elderex.launcher.ui.launcher.actions.SearchAction
import eu.elderex.launcher.ui.launcher.apps.AppEntry
import eu.elderex.launcher.ui.launcher.apps.launch
import eu.elderex.launcher.ui.launcher.calculator.Calculation
import eu.elderex.launcher.ui.launcher.calendar.CalendarEvent
import eu.elderex.launcher.ui.launcher.contacts.Contact
import eu.elderex.launcher.ui.launcher.contacts.open
import eu.elderex.launcher.ui.launcher.contacts.rememberContactPhoto
import eu.elderex.launcher.ui.launcher.surface.surfaceClickable
import eu.elderex.launcher.ui.launcher.surface.surfaceCombinedClickable
import eu.elderex.launcher.ui.launcher.units.Conversion
import eu.elderex.launcher.ui.launcher.websites.Website
import eu.elderex.launcher.ui.launcher.wikipedia.Wikipedia
import java.net.URI

/**
 * Search results: in grid mode with a blank query the app grid, otherwise the sectioned result list,
 * plus the app long-click menu and the customize dialog it opens.
 */
@Composable
fun SearchResults(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    listState: LazyListState,
    grid: Boolean,
    onAction: () -> Unit = {},
) {
    val vm: SearchVM = viewModel()
    val query by vm.searchQuery
    // The long-click menu target + the customize dialog the menu opens.
    var menuTarget by remember { mutableStateOf<AppEntry?>(null) }
    var customizeTarget by remember { mutableStateOf<AppEntry?>(null) }
    // Warm the icon cache for the app results at the size they are shown at.
    val context = LocalContext.current
    // These sizes must match AppIcon(52.dp) in the grid and AppIcon(36.dp) in AppRow, or the
    // prefetched icons will be cached at a size the cells never ask for.
    val iconSizePx = with(LocalDensity.current) {
        (if (grid) 52.dp else 36.dp).roundToPx()
    }
    // The prefetch reruns only when the number of app results or the mode changes. A different
    // result list of the same length does not trigger it.
    LaunchedEffect(vm.appResults.size, grid) {
        IconLoader.get(context).prefetch(vm.appResults, iconSizePx)
    }
    // In grid mode the app grid shows while the query is blank; otherwise the mixed result list.
    if (grid && query.isBlank()) {
        AppGrid(modifier, vm.appResults, eu.elderex.launcher.design.grid.current.columns, contentPadding, onAction, onLongClick = { menuTarget = it })
    } else {
        Entrance {
            ResultList(modifier, contentPadding, listState, vm, onAction, onLongClick = { menuTarget = it })
        }
    }
    // App long-click menu -> Customize dialog.
    menuTarget?.let { app ->
        AppMenu(
            app = app,
            onDismiss = { menuTarget = null },
            onCustomize = { menuTarget = null; customizeTarget = app },
        )
    }
    // The dialog has its own state so it stays open after the menu that opened it has been
    // dismissed.
    customizeTarget?.let { app ->
        AppCustomizeDialog(app = app, onDismiss = { customizeTarget = null })
    }
}

/** The no-query app drawer: a grid of icon+label cells. */
@Composable
fun AppGrid(
    modifier: Modifier,
    apps: List<AppEntry>,
    columns: Int,
    contentPadding: PaddingValues,
    onAction: () -> Unit,
    onLongClick: (AppEntry) -> Unit,
) {
    val context = LocalContext.current
    val gridState = rememberLazyGridState()
    LazyVerticalGrid(
        columns = GridCells.Fixed(columns.coerceIn(3, 6)),
        modifier = modifier.then(Modifier.edgeFade(gridState.canScrollBackward, gridState.canScrollForward, 0.12f)),
        state = gridState,
        contentPadding = contentPadding,
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Keying by the app's key keeps each cell's remembered bounds with its app when the list
        // reorders. Lazy layouts reject duplicate keys, so these keys must be unique within the
        // list.
        items(apps.size, key = { apps[it].key }) { i ->
            val app = apps[i]
            // Window bounds of the cell, handed to the launch as its source rect.
            var bounds by remember { mutableStateOf<Rect?>(null) }
            Column(
                modifier = Modifier
                    .onGloballyPositioned { coords ->
                        val pos = coords.positionInWindow()
                        // These are window coordinates in pixels, truncated by toInt. Until the
                        // first layout pass the bounds are null, and a tap before then launches
                        // with null bounds.
                        bounds = Rect(
                            pos.x.toInt(),
                            pos.y.toInt(),
                            (pos.x + coords.size.width).toInt(),
                            (pos.y + coords.size.height).toInt(),
                        )
                    }
                    .surfaceCombinedClickable(
                        onLongClick = { onLongClick(app) },
                        onClick = { if (app.launch(context, sourceBounds = bounds)) onAction() },
                    )
                    .padding(vertical = 6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                app.AppIcon(52.dp)
                Spacer(Modifier.height(6.dp))
                Text(
                    app.displayLabel,
                    color = Tokens.colors.fg,
                    style = MaterialTheme.typography.labelMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * A leading tile: an icon or a leading letter on the card fill, shaped like the app-icon tile.
 */
@Composable
private fun GlyphTile(
    iconRes: Int? = null,
    text: String? = null,
    size: Dp = 36.dp,
    tint: Color = Tokens.colors.accent,
) {
    Box(
        modifier = Modifier
            .size(size)
            .clip(RoundedCornerShape(2.dp))
            .background(Tokens.colors.cardBgAlt),
        contentAlignment = Alignment.Center,
    ) {
        when {
            // When both an icon and text are given, the icon wins and the text is ignored.
            iconRes != null -> Icon(
                painterResource(iconRes), contentDescription = null,
                modifier = Modifier.size(size * 0.56f), tint = tint,
            )
            text != null -> Text(
                text.uppercase(),
                color = tint,
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
            )
        }
    }
}

/** The app's real icon, loaded at the target size; a letter glyph if it has none. */
@Composable
internal fun AppEntry.AppIcon(size: Dp) {
    val px = with(LocalDensity.current) { size.roundToPx() }
    val painter = rememberAppIconPainter(this, px)
    if (painter != null) {
        // Clip to a rounded square matching the glyph tiles, with the image scaled up so its own
        // edges sit past the corners.
        Box(
            modifier = Modifier.size(size).clip(RoundedCornerShape(2.dp)),
            contentAlignment = Alignment.TopStart,
        ) {
            Image(
                painter = painter,
                contentDescription = null,
                modifier = Modifier.fillMaxSize().scale(1.16f),
                contentScale = ContentScale.Crop,
            )
        }
    } else {
        // No icon: fall back to a letter glyph.
        GlyphTile(text = displayLabel.take(1), size = size)
    }
}

/** An app result row; a tap launches the app, a long-click opens its menu. */
@Composable
fun AppRow(app: AppEntry, showDivider: Boolean, onAction: () -> Unit, onLongClick: () -> Unit) {
    val context = LocalContext.current
    // Window bounds of the row, handed to the launch as its source rect.
    var bounds by remember { mutableStateOf<Rect?>(null) }
    if (showDivider) RowDivider()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .onGloballyPositioned { coords ->
                val pos = coords.positionInWindow()
                bounds = Rect(
                    pos.x.toInt(),
                    pos.y.toInt(),
                    (pos.x + coords.size.width).toInt(),
                    (pos.y + coords.size.height).toInt(),
                )
            }
            .surfaceCombinedClickable(
                onLongClick = onLongClick,
                onClick = { if (app.launch(context, sourceBounds = bounds)) onAction() },
            )
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        app.AppIcon(36.dp)
        Spacer(Modifier.width(12.dp))
        Text(
            app.displayLabel,
            color = Tokens.colors.fg,
            style = MaterialTheme.typography.bodyLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** The contact's photo, loaded at the target size; a letter glyph if it has none. */
@Composable
private fun Contact.ContactAvatar(size: Dp) {
    val px = with(LocalDensity.current) { size.roundToPx() }
    val painter = rememberContactPhoto(this, px)
    if (painter != null) {
        Image(
            painter = painter,
            contentDescription = null,
            modifier = Modifier.size(size).clip(RoundedCornerShape(2.dp)),
        )
    } else {
        // An empty name leaves the tile blank here as well.
        GlyphTile(text = name.take(1), size = size)
    }
}

/** A contact result row; a tap opens the contact. */
@Composable
fun ContactRow(contact: Contact, showDivider: Boolean, onAction: () -> Unit) {
    val context = LocalContext.current
    ResultRow(
        icon = { contact.ContactAvatar(36.dp) },
        title = contact.name,
        showDivider = showDivider,
        onClick = { if (contact.open(context)) onAction() },
    )
}

/** An action row: a web search or a call. */
@Composable
fun ActionRow(action: SearchAction, showDivider: Boolean, onAction: () -> Unit) {
    val context = LocalContext.current
    ResultRow(
        icon = { GlyphTile(iconRes = if (action.webSearch) R.drawable.search_24px else R.drawable.call_24px) },
        title = action.label,
        subtitle = if (action.webSearch) stringResource(R.string.section_web) else null,
        showDivider = showDivider,
        onClick = { if (action.start(context)) onAction() },
    )
}

/**
 * The mixed result list: apps, actions, calculator, conversions, websites, Wikipedia, contacts and
 * calendar, each non-empty section under its header, followed by a footer.
 */
@Composable
fun ResultList(
    modifier: Modifier,
    contentPadding: PaddingValues,
    listState: LazyListState,
    vm: SearchVM,
    onAction: () -> Unit,
    onLongClick: (AppEntry) -> Unit,
) {
    val context = LocalContext.current
    LazyColumn(
        modifier = modifier,
        state = listState,
        contentPadding = contentPadding,
    ) {
        if (vm.appResults.isNotEmpty()) {
            item { appsHeader() }
            // The "app-", "wiki-", "contact-" and "event-" prefixes keep keys from different
            // sections apart. All sections share one LazyColumn, where a duplicate key throws.
            itemsIndexed(vm.appResults, key = { _, e -> "app-${e.key}" }) { i, e ->
                AppRow(
                    app = e,
                    showDivider = i > 0,
                    onAction = onAction,
                    onLongClick = { onLongClick(e) },
                )
            }
        }
        if (vm.actionResults.isNotEmpty()) {
            item { actionsHeader() }
            itemsIndexed(vm.actionResults, key = { _, a -> a.key }) { i, a ->
                ActionRow(action = a, showDivider = i > 0, onAction = onAction)
            }
        }
        if (vm.calculatorResults.isNotEmpty()) {
            // The calculator reads inline in the main list.
            item { calculatorHeader() }
            // Calculator rows have no key, so their identity, and any state they remember, follows
            // their position.
            itemsIndexed(vm.calculatorResults) { i, r -> CalculatorRow(r, i > 0, context, onAction) }
        }
        if (vm.conversionResults.isNotEmpty()) {
            item { conversionsHeader() }
            itemsIndexed(vm.conversionResults, key = { _, c -> c.key }) { i, c ->
                ConversionRow(c, i > 0, context, onAction)
            }
        }
        if (vm.websiteResults.isNotEmpty()) {
            item { websitesHeader() }
            itemsIndexed(vm.websiteResults, key = { _, w -> w.key }) { i, w ->
                WebsiteRow(w, i > 0, onAction)
            }
        }
        if (vm.wikipediaResults.isNotEmpty()) {
            item { wikipediaHeader() }
            itemsIndexed(vm.wikipediaResults, key = { _, w -> "wiki-${w.key}" }) { i, w ->
                WikipediaRow(w, i > 0, onAction)
            }
        }
        if (vm.contactResults.isNotEmpty()) {
            item { contactsHeader() }
            itemsIndexed(vm.contactResults, key = { _, c -> "contact-${c.key}" }) { i, c ->
                ContactRow(c, i > 0, onAction)
            }
        }
        if (vm.calendarResults.isNotEmpty()) {
            item { calendarHeader() }
            itemsIndexed(vm.calendarResults, key = { _, e -> "event-${e.key}" }) { i, e ->
                CalendarRow(e, i > 0, context, onAction)
            }
        }
        // The footer is always added, even when every section is empty.
        item { footer() }
    }
}

/** A website row, with the site's host as subtitle. */
@Composable
fun WebsiteRow(site: Website, showDivider: Boolean, onAction: () -> Unit) {
    val context = LocalContext.current
    ResultRow(
        icon = { WebsiteIcon() },
        title = site.label,
        subtitle = hostOrNull(site.url),
        showDivider = showDivider,
        onClick = { if (site.open(context)) onAction() },
    )
}

@Composable
fun WikipediaRow(article: Wikipedia, showDivider: Boolean, onAction: () -> Unit) {
    val context = LocalContext.current
    ResultRow(
        icon = { WikipediaIcon() },
        title = article.title,
        subtitle = article.summary.takeIf { it.isNotEmpty() },
        showDivider = showDivider,
        onClick = { if (article.open(context)) onAction() },
    )
}

/**
 * One result row: a leading [icon], a one-line title with an optional subtitle of up to two lines,
 * and a hairline divider above it when [showDivider] is set.
 */
@Composable
fun ResultRow(
    icon: @Composable () -> Unit,
    title: String,
    subtitle: String? = null,
    showDivider: Boolean,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
) {
    // The divider is emitted outside the Row, so it is not part of the clickable area or its
    // padding.
    if (showDivider) RowDivider()
    // With a long-click handler the row takes the combined clickable.
    val clickMod = if (onLongClick != null) {
        // A long-click handler is present only in this branch; without one, a plain click modifier
        // is used and long presses do nothing.
        Modifier.surfaceCombinedClickable(onLongClick = onLongClick, onClick = onClick)
    } else {
        Modifier.surfaceClickable(onClick = onClick)
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(clickMod)
            .padding(horizontal = 12.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon()
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = Tokens.colors.fg, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Only null or empty subtitles are hidden; a whitespace-only subtitle still takes a
            // line.
            if (!subtitle.isNullOrEmpty()) {
                Text(subtitle, color = Tokens.colors.dimFg,
                    style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/** Hairline outline between rows in a section. Inset past the icon+gap so it starts under the label. */
@Composable
fun RowDivider() {
    Box(
        Modifier
            .fillMaxWidth()
            .padding(start = 60.dp, end = 12.dp)
            .height(1.dp)
            .background(Tokens.colors.border),
    )
}

@Composable
fun SectionHeader(title: String) {
    Text(
        text = title.uppercase(),
        modifier = Modifier.padding(start = 12.dp, top = 14.dp, bottom = 4.dp),
        color = Tokens.colors.dimFg,
        style = MaterialTheme.typography.labelSmall.copy(
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.6.sp,
        ),
    )
}

@Composable private fun appsHeader() = SectionHeader(stringResource(R.string.section_apps))
@Composable private fun actionsHeader() = SectionHeader(stringResource(R.string.section_actions))
@Composable private fun calculatorHeader() = SectionHeader(stringResource(R.string.section_calculator))
@Composable private fun conversionsHeader() = SectionHeader(stringResource(R.string.section_convert))
@Composable private fun websitesHeader() = SectionHeader(stringResource(R.string.section_web))
@Composable private fun wikipediaHeader() = SectionHeader(stringResource(R.string.section_wikipedia))
@Composable private fun contactsHeader() = SectionHeader(stringResource(R.string.section_contacts))
@Composable private fun calendarHeader() = SectionHeader(stringResource(R.string.section_calendar))

/** Room under the last section. */
@Composable
private fun footer() = Spacer(Modifier.height(8.dp))

@Composable
private fun WebsiteIcon() = GlyphTile(iconRes = R.drawable.public_24px)

@Composable
private fun WikipediaIcon() = GlyphTile(text = "W")

/** A calculation row: the result, with the readable term beneath it; a tap copies the result. */
@Composable
internal fun CalculatorRow(calculation: Calculation, showDivider: Boolean, context: Context, onAction: () -> Unit) {
    GlyphRow(
        iconRes = R.drawable.calculate_24px,
        title = calculation.result,
        subtitle = calculation.readableTerm(),
        showDivider = showDivider,
        onClick = remember(context, calculation, onAction) { CopyCalculation(context, calculation, onAction) },
    )
}

/** A conversion row: the output, with the input beneath it; a tap copies the output. */
@Composable
fun ConversionRow(conversion: Conversion, showDivider: Boolean, context: Context, onAction: () -> Unit) {
    // Rebuilt only when context, conversion or onAction changes, so recomposition keeps the
    // same handler.
    val onClick = remember(context, conversion, onAction) {
        CopyConversion(context, conversion, onAction)
    }
    GlyphRow(
        R.drawable.straighten_24px,
        conversion.output,
        conversion.input,
        showDivider,
        onClick,
    )
}

/** A calendar event row: the title, with when it is beneath it; a tap opens the event. */
@Composable
fun CalendarRow(event: CalendarEvent, showDivider: Boolean, context: Context, onAction: () -> Unit) {
    GlyphRow(
        iconRes = R.drawable.event_24px,
        title = event.title,
        subtitle = event.whenLabel(),
        showDivider = showDivider,
        onClick = remember(event, context, onAction) { OpenCalendarEvent(event, context, onAction) },
    )
}

/** A result row led by a glyph tile. */
@Composable
fun GlyphRow(iconRes: Int, title: String, subtitle: String? = null, showDivider: Boolean, onClick: () -> Unit) {
    ResultRow(icon = { GlyphTile(iconRes = iconRes) }, title = title, subtitle = subtitle, showDivider = showDivider, onClick = onClick)
}

/** The host of a URL-ish string, or null when it is blank or can't be parsed. */
fun hostOrNull(urlOrHost: String): String? {
    val s = urlOrHost.trim()
    if (s.isEmpty()) return null
    return runCatching {
        // A string without "://" gets an https scheme first, because a bare host such as
        // "example.com/a" would otherwise parse as a path with a null host; with the prefix it
        // yields "example.com". Parse failures become null through runCatching, and so does a
        // parsed URI that has no host.
        URI(if (s.contains("://")) s else "https://$s").host
    }.getOrNull()
}

/** Copy [text] to the clipboard + a light confirmation toast. */
fun copyToClipboard(context: Context, text: String) {
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // "result" is the clip's label, not the copied content.
    cm.setPrimaryClip(ClipData.newPlainText("result", text))
    // The toast repeats the full copied text.
    Toast.makeText(context, "Copied $text", Toast.LENGTH_SHORT).show()
}
