/*
 * Builds the gesture settings screen in Compose from one GestureSettingsVM state: two
 * surface-trigger tiles, a full-width Home card and a compass pad of four swipe nodes, each
 * reading the same GestureSettingsState to show the slot's current action. Every tile, card and
 * node does the same lookup: a missing slot counts as NoAction, and a lock pill appears when
 * accessibilityGranted is false and GestureSections.needsSystemAccess accepts the action. Tapping
 * any of them stores its slot in `selected`, which makes the screen show an action sheet. Picking
 * an action there calls vm.assign and clears the selection. The accessibility flag is re-read on
 * every resume, so the banner and lock pills follow changes made in system settings.
 */
package eu.elderex.launcher.settings

import android.os.Build
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import eu.elderex.launcher.FeatureFlags
import eu.elderex.launcher.R
import eu.elderex.launcher.design.Metrics
import eu.elderex.launcher.design.Sheet
import eu.elderex.launcher.design.Space
import eu.elderex.launcher.design.Tokens
import eu.elderex.launcher.settings.kit.SettingsPage
import eu.elderex.launcher.ui.component.Glyph
import eu.elderex.launcher.ui.launcher.GestureSlot
import eu.elderex.launcher.ui.settings.GestureAction

/**
 * Gesture settings page. Each tile shows the current action; tapping it opens the action sheet.
 * An accessibility banner is shown at the top when a configured gesture needs the service and it
 * is off.
 */
@Composable
fun GestureSettingsScreen() {
    // LocalViewModelStoreOwner.current is nullable, so this throws an IllegalStateException with a
    // clear message when the screen is composed without an owner.
    val owner = LocalViewModelStoreOwner.current
        ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
    // Passing null for both key and factory uses the default factory. The instance is scoped to
    // `owner`, so it survives recomposition and is shared with anything else that asks that owner
    // for this type.
    val vm: GestureSettingsVM = viewModel(owner, null, null)
    // Collects only while the lifecycle is at least STARTED, and each new state value recomposes
    // every composable below that reads `state`.
    val state by vm.state.collectAsStateWithLifecycle()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on both lifecycleOwner and vm: if either changes, the old observer is removed before a
    // new one is added, so at most one observer exists per pair.
    DisposableEffect(lifecycleOwner, vm) {
        // ON_RESUME fires when the user comes back from system accessibility settings. A lifecycle
        // that is already resumed also replays ON_RESUME to a newly added observer, so the flag is
        // refreshed on first entry as well.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) vm.refreshAccessibility()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose keeps the lifecycle from holding the view model and
        // this lambda after the screen leaves composition.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // remember with no keys computes the list once per entry into composition, so a change to
    // FeatureFlags.feedOverlay while the screen is shown is not picked up until it is recomposed
    // from scratch.
    val availableActions = remember {
        GestureSections.available(Build.VERSION.SDK_INT, FeatureFlags.feedOverlay)
    }
    // null means no sheet is open. Tile clicks set a slot, and every exit path of the sheet sets
    // it back to null.
    var selected by remember { mutableStateOf<GestureSlot?>(null) }
    // The banner requires the flag to be exactly false and at least one stored action for which
    // needsSystemAccess is true. An empty action map makes any() false, so no banner shows.
    val showBanner = state.accessibilityGranted == false &&
        state.actions.values.any(GestureSections::needsSystemAccess)

    SettingsPage(title = stringResource(R.string.settings_page_gestures)) {
        // The banner is added as its own list item only when needed, so the sections below keep
        // their order either way.
        if (showBanner) item { AccessibilityBanner(onClick = vm::openAccessibilitySettings) }

        item {
            // SectionLabel uppercases this text itself.
            SectionLabel(label = "surface triggers")
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // height(IntrinsicSize.Max) together with fillMaxHeight on both tiles makes them
                // equally tall, matching whichever tile has the lock pill or the taller content.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(IntrinsicSize.Max),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // weight(1f) on both tiles splits the row width evenly after the 10dp gap.
                    SurfaceTriggerTile(
                        slot = GestureSlot.DoubleTap,
                        title = stringResource(R.string.preference_gesture_double_tap),
                        subtitle = "Two quick taps on canvas",
                        icon = R.drawable.circle_24px,
                        state = state,
                        onClick = { selected = GestureSlot.DoubleTap },
                        onLockClick = vm::openAccessibilitySettings,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                    )

                    SurfaceTriggerTile(
                        slot = GestureSlot.LongPress,
                        title = stringResource(R.string.preference_gesture_long_press),
                        subtitle = "Press & hold on canvas",
                        icon = R.drawable.tune_24px,
                        state = state,
                        onClick = { selected = GestureSlot.LongPress },
                        onLockClick = vm::openAccessibilitySettings,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                    )
                }
                // The Home card sits below the two tiles at full width. Its click selects the Home
                // slot like any other tile.
                HomeKeyDockCard(
                    state = state,
                    onClick = { selected = GestureSlot.Home },
                    onLockClick = vm::openAccessibilitySettings
                )
            }
        }

        item {
            SectionLabel(label = "swipes")
            // The pad does not hold selection state. It only reports the tapped slot through
            // onSlotSelected, which writes `selected` here.
            DirectionalCompassPad(
                state = state,
                onSlotSelected = { selected = it },
                onLockClick = vm::openAccessibilitySettings,
            )
        }
    }

    // Returning early skips only the sheet. SettingsPage has already been emitted above, so the
    // page still renders while nothing is selected.
    val current = selected ?: return
    // A slot with no stored entry opens the sheet with NoAction marked as the current choice.
    val action = state.actions[current] ?: GestureAction.NoAction
    // This when has no else branch, so it compiles only while it covers every GestureSlot value. A
    // new slot needs a label here before the code builds.
    val label = when (current) {
        GestureSlot.Up -> stringResource(R.string.preference_gesture_swipe_up)
        GestureSlot.Down -> stringResource(R.string.preference_gesture_swipe_down)
        GestureSlot.Left -> stringResource(R.string.preference_gesture_swipe_left)
        GestureSlot.Right -> stringResource(R.string.preference_gesture_swipe_right)
        GestureSlot.DoubleTap -> stringResource(R.string.preference_gesture_double_tap)
        GestureSlot.LongPress -> stringResource(R.string.preference_gesture_long_press)
        GestureSlot.Home -> stringResource(R.string.preference_gesture_home_button)
    }
    // Each exit path clears `selected`. Only onSelect writes an assignment, and `current` is
    // captured non-null for that call.
    Sheet(true, onDismissRequest = { selected = null }) {
        // The sheet is offered the action list computed once above, not a list filtered per slot,
        // so every slot sees the same choices.
        GestureActionSheet(
            title = label,
            actions = availableActions,
            selected = action,
            resolvedApps = state.resolvedApps,
            onSelect = { a, app -> vm.assign(current, a, app); selected = null },
            onDismiss = { selected = null },
        )
    }
}

/**
 * Lays the four swipe slots out as a cross: Up on top, a row of Left, the reticle hub and Right,
 * then Down. Each node reports its slot through onSlotSelected. The four configured flags computed
 * here drive only the hub's arm colours.
 */
@Composable
fun DirectionalCompassPad(
    state: GestureSettingsState,
    onSlotSelected: (GestureSlot) -> Unit,
    onLockClick: () -> Unit
) {
    // A surface luminance below 0.5 is treated as a dark theme and picks the darker translucent
    // fill. The tiles and card below use the same test.
    val isDark = MaterialTheme.colorScheme.surface.luminance() < 0.5f
    val surfaceColor = if (isDark) {
        Color(0xFF070A10).copy(alpha = 0.62f)
    } else {
        Color.White.copy(alpha = 0.45f)
    }

    // A slot counts as configured when its stored action, with a missing entry read as NoAction,
    // is anything other than NoAction.
    val upConfigured = (state.actions[GestureSlot.Up] ?: GestureAction.NoAction) !is GestureAction.NoAction
    val downConfigured = (state.actions[GestureSlot.Down] ?: GestureAction.NoAction) !is GestureAction.NoAction
    val leftConfigured = (state.actions[GestureSlot.Left] ?: GestureAction.NoAction) !is GestureAction.NoAction
    val rightConfigured = (state.actions[GestureSlot.Right] ?: GestureAction.NoAction) !is GestureAction.NoAction

    // The pad's own Surface gives the nodes a shared translucent backdrop with the card corner
    // radius.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(Metrics.cardRadius),
        color = surfaceColor
    ) {
        // Children are centered horizontally. Because the Up and Down nodes take 76% of the width,
        // they sit narrower than the full-width side row and leave room that reads as the arms of
        // a cross.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Up
            CompassDirectionNode(
                slot = GestureSlot.Up,
                title = stringResource(R.string.preference_gesture_swipe_up),
                icon = R.drawable.swipe_up_alt_24px,
                state = state,
                onClick = { onSlotSelected(GestureSlot.Up) },
                onLockClick = onLockClick,
                modifier = Modifier.fillMaxWidth(0.76f)
            )

            // Side Row containing hub joins
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Max),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Left
                CompassDirectionNode(
                    slot = GestureSlot.Left,
                    title = stringResource(R.string.preference_gesture_swipe_left),
                    icon = R.drawable.swipe_left_alt_24px,
                    state = state,
                    onClick = { onSlotSelected(GestureSlot.Left) },
                    onLockClick = onLockClick,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                )

                // Reticle showing which swipe directions are configured
                CompassReticleHub(
                    upConfigured = upConfigured,
                    downConfigured = downConfigured,
                    leftConfigured = leftConfigured,
                    rightConfigured = rightConfigured
                )

                // Right
                CompassDirectionNode(
                    slot = GestureSlot.Right,
                    title = stringResource(R.string.preference_gesture_swipe_right),
                    icon = R.drawable.swipe_right_alt_24px,
                    state = state,
                    onClick = { onSlotSelected(GestureSlot.Right) },
                    onLockClick = onLockClick,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                )
            }

            // Down
            CompassDirectionNode(
                slot = GestureSlot.Down,
                title = stringResource(R.string.preference_gesture_swipe_down),
                icon = R.drawable.swipe_down_alt_24px,
                state = state,
                onClick = { onSlotSelected(GestureSlot.Down) },
                onLockClick = onLockClick,
                modifier = Modifier.fillMaxWidth(0.76f)
            )
        }
    }
}

/**
 * Renders one swipe slot as a small card: icon, title, an optional lock pill, and a badge naming
 * the current action. The lock and label rules match the surface tiles and the Home card.
 */
@Composable
fun CompassDirectionNode(
    slot: GestureSlot,
    title: String,
    icon: Int,
    state: GestureSettingsState,
    onClick: () -> Unit,
    onLockClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val isDark = MaterialTheme.colorScheme.surface.luminance() < 0.5f
    val containerColor = if (isDark) {
        Color(0xFF0D121C).copy(alpha = 0.88f)
    } else {
        Color.White.copy(alpha = 0.82f)
    }

    // A missing map entry is read as NoAction, so an unconfigured slot shows a dimmed badge rather
    // than failing.
    val action = state.actions[slot] ?: GestureAction.NoAction
    val hasAction = action !is GestureAction.NoAction
    // The lock pill appears only when access is explicitly false and the assigned action needs it.
    // NoAction slots are passed to needsSystemAccess like any other action.
    val needsLock = state.accessibilityGranted == false && GestureSections.needsSystemAccess(action)

    // The badge text comes from actionLabel with the resolved apps, so an app-launch action can be
    // shown by its resolved app.
    val label = actionLabel(action, state.resolvedApps)

    // clip comes before clickable so the ripple stays inside the 2dp rounded shape. The Surface
    // shape alone does not bound a clickable that sits in the modifier passed to it.
    Surface(
        modifier = modifier.clip(RoundedCornerShape(2.dp)).clickable(onClick = onClick),
        shape = RoundedCornerShape(2.dp),
        color = containerColor
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The icon, title and optional lock sit on one line. With maxLines 1 and ellipsis, a
            // long title shortens rather than pushing the lock pill onto another line.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // The accent tint marks an assigned slot, and dimFg marks an empty one. The badge
                // uses the same hasAction test.
                Glyph(
                    drawable = icon,
                    size = 17.dp,
                    tint = if (hasAction) Tokens.colors.accent else Tokens.colors.dimFg
                )
                Text(
                    text = title,
                    color = Tokens.colors.fg,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium.copy(
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold
                    ),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The pill has its own clickable inside this node. A tap on it runs onLockClick,
                // opening accessibility settings, instead of the node's onClick that opens the
                // action sheet.
                if (needsLock) {
                    LockPill(onLockClick)
                }
            }

            // Current action for this slot
            ActionBadgePill(
                text = label,
                active = hasAction
            )
        }
    }
}

/**
 * Shows a single-line action name, using a faint gradient with accent text when `active` and a
 * flat dim fill with normal weight when not.
 */
@Composable
fun ActionBadgePill(text: String, active: Boolean) {
    // The background modifier is chosen first, then padding is chained after it, so the fill
    // covers the padded area around the text.
    val bgModifier = if (active) {
        Modifier.background(
            brush = Brush.horizontalGradient(
                listOf(
                    Tokens.colors.gradientStart.copy(alpha = 0.2f),
                    Tokens.colors.gradientEnd.copy(alpha = 0.2f)
                )
            ),
            shape = RoundedCornerShape(2.dp)
        )
    } else {
        Modifier.background(
            color = Tokens.colors.dimFg.copy(alpha = 0.1f),
            shape = RoundedCornerShape(2.dp)
        )
    }

    Box(
        modifier = bgModifier.padding(horizontal = 10.dp, vertical = 4.dp),
        contentAlignment = Alignment.Center
    ) {
        // With one line and ellipsis, a long app or action name never makes the pill taller than
        // its neighbours.
        Text(
            text = text,
            color = if (active) Tokens.colors.accent else Tokens.colors.dimFg,
            style = MaterialTheme.typography.labelMedium.copy(
                fontSize = 11.5.sp,
                fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal
            ),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Draws a small target with a muted ring, a faint accent centre dot and four arms, each arm in
 * accent when its direction is configured and muted otherwise. It only draws and takes no clicks.
 */
@Composable
fun CompassReticleHub(
    upConfigured: Boolean,
    downConfigured: Boolean,
    leftConfigured: Boolean,
    rightConfigured: Boolean
) {
    val accentColor = Tokens.colors.accent
    val mutedColor = Tokens.colors.dimFg.copy(alpha = 0.3f)

    Box(
        modifier = Modifier.size(48.dp),
        contentAlignment = Alignment.Center
    ) {
        // The 44dp canvas sits centered in a 48dp box, so the drawing has 2dp of margin on each
        // side within the row.
        Canvas(modifier = Modifier.size(44.dp)) {
            val cx = size.width / 2f
            val cy = size.height / 2f
            // With a 44dp canvas, minDimension is 44dp, so the radius is 22 - 4 = 18dp, leaving
            // room for arms that reach past the ring.
            val radius = size.minDimension / 2f - 4.dp.toPx()
            // Arms reach slightly past the ring
            val spikeReach = radius + 3.dp.toPx()
            // Arms start 6dp from the centre, so there is a 3dp gap beyond the 3dp dot. They end
            // at 18 + 3 = 21dp, and the round cap adds half the 2dp stroke, which brings the tip
            // to 22dp, the canvas edge.
            val centerGap = 6.dp.toPx()
            // The 2dp arm width is also used for the round cap, which extends each arm by 1dp at
            // both ends.
            val strokeThickness = 2.dp.toPx()

            // Draw background target locking ring
            drawCircle(
                color = mutedColor,
                radius = radius,
                center = Offset(cx, cy),
                style = Stroke(width = 1.2.dp.toPx())
            )

            // Center hinge dot
            drawCircle(
                color = accentColor.copy(alpha = 0.45f),
                radius = 3.dp.toPx(),
                center = Offset(cx, cy)
            )

            // Render joining arms (Up & Down)
            drawLine(
                color = if (upConfigured) accentColor else mutedColor,
                start = Offset(cx, cy - centerGap),
                end = Offset(cx, cy - spikeReach),
                strokeWidth = strokeThickness,
                cap = StrokeCap.Round
            )
            // Canvas y grows downward, so the Down arm adds to cy where the Up arm above
            // subtracts.
            drawLine(
                color = if (downConfigured) accentColor else mutedColor,
                start = Offset(cx, cy + centerGap),
                end = Offset(cx, cy + spikeReach),
                strokeWidth = strokeThickness,
                cap = StrokeCap.Round
            )

            // Render side arms (Left & Right)
            drawLine(
                color = if (leftConfigured) accentColor else mutedColor,
                start = Offset(cx - centerGap, cy),
                end = Offset(cx - spikeReach, cy),
                strokeWidth = strokeThickness,
                cap = StrokeCap.Round
            )
            // The Right arm mirrors the Left arm along x, adding to cx instead of subtracting.
            drawLine(
                color = if (rightConfigured) accentColor else mutedColor,
                start = Offset(cx + centerGap, cy),
                end = Offset(cx + spikeReach, cy),
                strokeWidth = strokeThickness,
                cap = StrokeCap.Round
            )
        }
    }
}

/**
 * Renders a section heading in uppercase, dim and letter-spaced, with 14dp side insets and
 * Space.xs below.
 */
@Composable
fun SectionLabel(label: String) {
    Text(
        text = label.uppercase(),
        modifier = Modifier.padding(start = 14.dp, end = 14.dp, bottom = Space.xs),
        color = Tokens.colors.dimFg,
        style = MaterialTheme.typography.labelMedium.copy(
            fontSize = 11.5.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 1.2.sp
        )
    )
}

/**
 * Wraps AccessibilityPermissionRow in a full-width, tinted, clickable card. The whole banner calls
 * onClick, which the screen wires to open accessibility settings.
 */
@Composable
fun AccessibilityBanner(onClick: () -> Unit) {
    val accent = Tokens.colors.accent
    // One shape value is used both for clip and for the Surface shape, so the ripple bounds and
    // the drawn corners cannot drift apart.
    val containerShape = RoundedCornerShape(Metrics.cardRadius)
    Surface(
        modifier = Modifier.fillMaxWidth().clip(containerShape).clickable(onClick = onClick),
        shape = containerShape,
        color = accent.copy(alpha = 0.14f)
    ) {
        AccessibilityPermissionRow()
    }
}

/**
 * Renders a tap-based trigger (double tap or long press) as a card with icon, optional lock pill,
 * uppercase title, subtitle and the current-action badge. It uses the same action lookup and lock
 * rule as the compass nodes.
 */
@Composable
fun SurfaceTriggerTile(
    slot: GestureSlot,
    title: String,
    subtitle: String,
    icon: Int,
    state: GestureSettingsState,
    onClick: () -> Unit,
    onLockClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val isDark = MaterialTheme.colorScheme.surface.luminance() < 0.5f
    val containerColor = if (isDark) {
        Color(0xFF090C12).copy(alpha = 0.72f)
    } else {
        Color.White.copy(alpha = 0.65f)
    }

    val action = state.actions[slot] ?: GestureAction.NoAction
    val hasAction = action !is GestureAction.NoAction
    val needsLock = state.accessibilityGranted == false && GestureSections.needsSystemAccess(action)
    val detailStr = actionLabel(action, state.resolvedApps)

    Surface(
        modifier = modifier.clip(RoundedCornerShape(Metrics.cardRadius)).clickable(onClick = onClick),
        shape = RoundedCornerShape(Metrics.cardRadius),
        color = containerColor
    ) {
        // SpaceBetween spreads the children when the parent row stretches this tile with
        // fillMaxHeight, so the badge stays at the bottom of the shorter tile.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start
        ) {
            // SpaceBetween puts the icon on the left and pushes the lock pill, when present, to
            // the right edge.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Glyph(
                    drawable = icon,
                    size = 18.dp,
                    tint = if (hasAction) Tokens.colors.accent else Tokens.colors.dimFg
                )
                if (needsLock) {
                    LockPill(onLockClick)
                }
            }

            // Fixed gaps are used here, while the outer SpaceBetween adds any extra height left
            // over from the taller sibling tile.
            Spacer(modifier = Modifier.height(12.dp))

            Column {
                // The title is uppercased here, unlike the compass nodes, which show their titles
                // as given.
                Text(
                    text = title.uppercase(),
                    color = Tokens.colors.fg,
                    style = MaterialTheme.typography.labelMedium.copy(
                        fontSize = 11.5.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.6.sp
                    )
                )
                // The subtitle is limited to one line, so a long text cannot change the tile
                // height on its own.
                Text(
                    text = subtitle,
                    color = Tokens.colors.dimFg,
                    style = MaterialTheme.typography.bodySmall.copy(fontSize = 11.5.sp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }

            Spacer(modifier = Modifier.height(10.dp))

            // Current action for this slot
            ActionBadgePill(
                text = detailStr,
                active = hasAction
            )
        }
    }
}

/**
 * Renders the Home slot as a full-width row: icon, title and description, then the optional lock
 * pill and the action badge on the right. The lock and label rules are the same as on the tiles.
 */
@Composable
fun HomeKeyDockCard(
    state: GestureSettingsState,
    onClick: () -> Unit,
    onLockClick: () -> Unit
) {
    val isDark = MaterialTheme.colorScheme.surface.luminance() < 0.5f
    val containerColor = if (isDark) {
        Color(0xFF090C12).copy(alpha = 0.72f)
    } else {
        Color.White.copy(alpha = 0.65f)
    }

    // Home is read the same way as the other slots, with a missing entry shown as NoAction.
    val action = state.actions[GestureSlot.Home] ?: GestureAction.NoAction
    val hasAction = action !is GestureAction.NoAction
    val needsLock = state.accessibilityGranted == false && GestureSections.needsSystemAccess(action)
    val detailStr = actionLabel(action, state.resolvedApps)

    Surface(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(Metrics.cardRadius)).clickable(onClick = onClick),
        shape = RoundedCornerShape(Metrics.cardRadius),
        color = containerColor
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Glyph(
                drawable = R.drawable.home_24px,
                size = 18.dp,
                tint = if (hasAction) Tokens.colors.accent else Tokens.colors.dimFg
            )

            // weight(1f) gives the text column all the width left after the icon, lock and badge,
            // so those stay at the right edge.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = stringResource(R.string.preference_gesture_home_button).uppercase(),
                    color = Tokens.colors.fg,
                    style = MaterialTheme.typography.labelMedium.copy(
                        fontSize = 11.5.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.6.sp
                    )
                )
                // The description has no line limit, so it can wrap and make the card taller on
                // narrow screens.
                Text(
                    text = "Triggered when pressing Home on the main screen",
                    color = Tokens.colors.dimFg,
                    style = MaterialTheme.typography.bodySmall.copy(fontSize = 11.5.sp)
                )
            }

            // The lock pill is placed before the badge, so when it is present the badge stays at
            // the far right.
            if (needsLock) {
                LockPill(onLockClick)
            }

            ActionBadgePill(
                text = detailStr,
                active = hasAction
            )
        }
    }
}

/**
 * Renders a small accent capsule with a lock icon that runs onClick. The callers always pass the
 * handler that opens accessibility settings.
 */
@Composable
fun LockPill(onClick: () -> Unit) {
    // clip comes before background and clickable, so both the fill and the ripple take the
    // circle-shaped outline. Padding comes last, so it sits inside the tappable area and enlarges
    // it.
    Box(
        modifier = Modifier
            .clip(CircleShape)
            .background(Tokens.colors.accent.copy(alpha = 0.22f))
            .clickable(onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 2.dp),
        contentAlignment = Alignment.Center
    ) {
        Glyph(
            drawable = R.drawable.lock_24px,
            size = 13.dp,
            tint = Tokens.colors.accent
        )
    }
}
