/*
 * Two small building blocks. Glyph draws a drawable resource as a tinted Icon at a given size, and
 * by default it takes the ambient content colour and the shared icon metric. GlyphButton gives any
 * content a square, clickable target of the shared icon-button size, with button semantics for
 * accessibility.
 */
package eu.elderex.launcher.ui.component

import androidx.annotation.DrawableRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import eu.elderex.launcher.design.Metrics

/** An icon drawn from a drawable resource, tinted, at [size]. */
@Composable
fun Glyph(
    @DrawableRes drawable: Int,
    contentDescription: String? = null,
    modifier: Modifier = Modifier,
    size: Dp = Metrics.icon,
    tint: Color = LocalContentColor.current,
) {
    Icon(
        painter = painterResource(drawable),
        contentDescription = contentDescription,
        modifier = modifier.size(size),
        tint = tint,
    )
}

/** A square icon-button target around [content] (usually a [Glyph]). */
@Composable
fun GlyphButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable () -> Unit,
) {
    // The size comes before clickable, so the touch and ripple area is the whole square; when
    // disabled, the box keeps its space but ignores taps.
    Box(
        modifier = modifier
            .size(Metrics.iconButton)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}
