package eu.elderex.launcher.design

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import kotlin.math.roundToInt

val BrandCyan = Color(0xFF4E7DB3)

val BrandBlue = Color(0xFF234F8C)

/**
 * Which way the menu opens: [Scale] grows out of the anchor, [Drop] slides down without scaling.
 */
enum class MenuMotion {
    Scale,

    Drop,
}

/**
 * The app's own popup menu: a surface with slightly rounded corners, the caller's rows, and a
 * short open/close animation.
 *
 * [anchor] is where the thing that was pressed sat, in window coordinates; the menu opens below it,
 * or above it when there is no room below. Null places the menu at the top right.
 */
@Composable
fun Menu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    anchor: androidx.compose.ui.geometry.Rect?,
    modifier: Modifier = Modifier,
    minWidth: Dp = 180.dp,
    menuWidth: Dp = 220.dp,
    menuHeight: Dp = 260.dp,
    motion: MenuMotion? = MenuMotion.Scale,
    content: @Composable ColumnScope.(dismiss: () -> Unit) -> Unit,
) {
    // When `expanded` turns false the menu stays composed while `closing`, until the exit
    // animation has finished.
    var closing by remember { mutableStateOf(false) }
    // Set during composition: wasOpen records that the menu has shown, so a later false `expanded`
    // starts the close instead of removing the popup at once.
    var wasOpen by remember { mutableStateOf(false) }
    if (expanded) wasOpen = true
    if (!expanded && wasOpen && !closing) closing = true
    // Never opened and not expanded: nothing is composed and no effect or popup is created.
    if (!expanded && !wasOpen) return

    // Starts at 0 when first composed open, so it animates in; otherwise it starts at 1, fully
    // shown, ready to animate out.
    val progress = remember { Animatable(if (expanded) 0f else 1f) }
    val reduced = reducedMotion()
    LaunchedEffect(expanded) {
        if (expanded) {
            progress.animateTo(1f, Motion.menuOpen())
        } else {
            // Closing uses a short tween rather than the opening spec.
            progress.animateTo(0f, Motion.tween(180, reduced = reduced))
            // Reached only if the close animation runs to the end; the next composition with
            // `expanded` false then returns early and drops the popup.
            closing = false
            wasOpen = false
        }
    }

    val view = LocalView.current
    val rect = remember { android.graphics.Rect() }
    // Read on every composition, so the frame follows changes such as the keyboard opening; it
    // excludes system bars.
    view.getWindowVisibleDisplayFrame(rect)
    val screenW = rect.width().toFloat()
    val screenH = rect.height().toFloat()
    val density = LocalDensity.current
    val menuWidthPx = with(density) { menuWidth.toPx() }
    val menuHeightPx = with(density) { menuHeight.toPx() }
    // Below the anchor if the menu fits inside the visible frame, otherwise above it.
    val belowAnchor = anchor == null || anchor.bottom + menuHeightPx < screenH
    // With no anchor the menu sits right-aligned 16px from the edge, e.g. 1080 − 660 − 16 = 404.
    val anchorLeft = anchor?.left ?: (screenW - menuWidthPx - 16f)
    // The upper bound is kept at least 8, so coerceIn never gets a range whose maximum is below
    // its minimum on a frame narrower than the menu.
    val left = anchorLeft.coerceIn(8f, (screenW - menuWidthPx - 8f).coerceAtLeast(8f))
    val top = when {
        anchor == null -> 64f
        belowAnchor -> anchor.bottom + 6f
        else -> (anchor.top - menuHeightPx).coerceAtLeast(8f)
    }
    // Where the menu scales from: horizontally the anchor's centre relative to where the menu ends
    // up, vertically the top edge when it opens below the anchor and the bottom edge when above.
    val origin =
        if (anchor == null) {
            // Top-right corner, matching the default placement.
            Offset(1f, 0f)
        } else {
            // For example, anchor centre 300, left 200, width 660 gives 0.15.
            Offset(((anchor.center.x - left) / menuWidthPx).coerceIn(0f, 1f), if (belowAnchor) 0f else 1f)
        }
    val p = progress.value
    val scale = if (motion == MenuMotion.Drop) 1f else Motion.menuOpenProgressToScale(p)
    // Opening and closing map progress to alpha through different curves.
    val alpha = if (expanded) Motion.menuOpenProgressToAlpha(p) else Motion.menuCloseProgressToAlpha(p)

    // Drop starts 10dp higher and reaches its place at p = 1.
    val dropPx = if (motion == MenuMotion.Drop) with(LocalDensity.current) { 10.dp.toPx() } * (1f - p) else 0f
    // A background luminance below 0.5 counts as dark, which gives the surface 0.97 alpha.
    val dark = MaterialTheme.colorScheme.background.luminance() < 0.5f

    Popup(
        offset = IntOffset(left.roundToInt(), top.roundToInt()),
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true),
    ) {
        Surface(
            modifier =
                modifier
                    .widthIn(min = minWidth)
                    .graphicsLayer {
                        scaleX = scale
                        scaleY = scale
                        this.transformOrigin = TransformOrigin(origin.x, origin.y)
                        translationY = -dropPx
                        this.alpha = alpha
                    },
            shape = RoundedCornerShape(Metrics.popoverRadius),
            color = if (dark) MaterialTheme.colorScheme.surface.copy(alpha = 0.97f) else MaterialTheme.colorScheme.surface,
            shadowElevation = 12.dp,
        ) {
            // Rows get a dismiss callback that calls `onDismiss`.
            Column(Modifier.padding(vertical = 6.dp)) { content { onDismiss() } }
        }
    }
}

/**
 * The enter motion: the content fades in and rises 12dp once, when it is first composed.
 */
@Composable
fun Entrance(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val reduced = reducedMotion()
    val p = remember { Animatable(0f) }
    // Reduced motion uses a zero-length tween, so the content appears at once.
    LaunchedEffect(Unit) { p.animateTo(1f, if (reduced) Motion.tween(0) else Motion.settle()) }
    val dy = with(androidx.compose.ui.platform.LocalDensity.current) { 12.dp.toPx() }
    Box(
        modifier.graphicsLayer {
            val v = p.value
            alpha = Motion.entranceAlpha(v, reduced)
            // At v = 0 the content sits 12dp lower; at v = 1 it has no offset.
            translationY = (1f - v) * dy
        },
    ) { content() }
}

/**
 * One row in a [Menu]: upper-case label, haptic confirm on tap. [danger] paints the label in the
 * error colour and changes nothing else.
 */
@Composable
fun MenuRow(
    title: String,
    subtitle: String? = null,
    danger: Boolean = false,
    onClick: () -> Unit,
) {
    val view = LocalView.current
    Row(
        modifier =
            Modifier.fillMaxWidth().heightIn(min = 44.dp)
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                    Haptics.confirmed(view)
                    onClick()
                }
                .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            title.uppercase(),
            color = if (danger) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.labelLarge.copy(fontSize = 12.sp, letterSpacing = 0.8.sp),
            modifier = Modifier.weight(1f),
        )
        if (subtitle != null) {
            Text(
                subtitle,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelSmall.copy(fontSize = 11.sp, letterSpacing = 0.6.sp),
            )
        }
    }
}

/**
 * Press feedback: scale only, never colour. Reduced motion lands it instantly.
 */
@Composable
fun rememberPress(source: MutableInteractionSource): Float {
    val pressed by source.collectIsPressedAsState()
    val reduced = reducedMotion()
    val s by animateFloatAsState(
        targetValue = pressScale(pressed),
        animationSpec =
            if (reduced) {
                Motion.tween(0)
            } else {
                // Press and release use different curves.
                if (pressed) Motion.pressDown() else Motion.pressUp()
            },
        label = "ncsk-press",
    )
    return s
}
