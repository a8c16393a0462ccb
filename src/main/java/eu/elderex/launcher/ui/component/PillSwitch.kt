/*
 * Draws a pill-shaped on/off switch whose look follows the checked flag. When the flag changes,
 * the track colour fades over 150 ms and the thumb slides on a spring. The switch fires a haptic
 * pulse before it reports the new value to the caller.
 */
package eu.elderex.launcher.ui.component

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import eu.elderex.launcher.design.Haptics
import eu.elderex.launcher.design.Tokens

/**
 * Pill toggle switch: a 44x24 rounded track that fills with the accent colour
 * when on (a faded on-surface colour when off), with a small white thumb that
 * moves on a spring. Toggling gives haptic feedback.
 */
@Composable
fun PillSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val c = Tokens.colors
    // The current view is needed by Haptics.confirmed, and it is also a key for the remembered
    // toggle callback.
    val view = LocalView.current
    val trackBg = if (checked) c.accent else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.16f)
    val trackColor by animateColorAsState(
        targetValue = trackBg,
        animationSpec = tween(durationMillis = 150),
        label = "pill-switch-track",
    )
    // The thumb's left edge rests at 2dp when off and at 21dp when on, so the spring moves it
    // 19dp.
    val thumbX by animateDpAsState(
        targetValue = if (checked) 21.dp else 2.dp,
        animationSpec = spring(dampingRatio = 0.86f, stiffness = 420f),
        label = "pill-switch-knob",
    )
    // Clipping comes before background and toggleable, so the fill and the touch feedback both
    // keep the pill outline. RoundedCornerShape(50) means 50 percent, so a 24dp height gives 12dp
    // fully round ends. The remembered lambda is rebuilt only when the view or the callback
    // changes.
    val toggleMod = modifier
        .size(44.dp, 24.dp)
        .alpha(if (enabled) 1f else 0.5f)
        .clip(RoundedCornerShape(50))
        .background(trackColor)
        .toggleable(
            value = checked,
            enabled = enabled,
            role = Role.Switch,
            onValueChange = remember(view, onCheckedChange) {
                { v -> Haptics.confirmed(view); onCheckedChange(v) }
            },
        )
    // CenterStart centres the 20dp thumb vertically in the 24dp track, leaving 2dp above and below
    // it.
    Box(
        modifier = toggleMod,
        contentAlignment = Alignment.CenterStart,
    ) {
        Box(
            modifier = Modifier
                .offset(x = thumbX)
                .size(20.dp)
                .clip(CircleShape)
                .background(Color.White),
        )
    }
}
