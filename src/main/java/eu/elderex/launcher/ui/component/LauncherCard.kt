package eu.elderex.launcher.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import eu.elderex.launcher.design.LocalCardShadowStrength
import eu.elderex.launcher.design.Tokens
import eu.elderex.launcher.ui.theme.transparency

/**
 * Translucent launcher card: a [Surface] filled with the card background at
 * the panel transparency, with an optional drop-shadow outside the panel and
 * an optional glass gleam inside it when [highlighted].
 */
@Composable
fun LauncherCard(
    modifier: Modifier = Modifier,
    borderWidth: Dp = 2.dp,
    panelAlpha: Float = MaterialTheme.transparency.panel,
    shape: Shape = MaterialTheme.shapes.medium,
    color: Color = Tokens.colors.cardBg.copy(alpha = panelAlpha.coerceIn(0f, 1f)),
    shadowStrength: Float = LocalCardShadowStrength.current,
    glowStrength: Float = shadowStrength,
    // Defaults scale with shadowStrength.
    blurRadius: Dp = (16f + 8f * shadowStrength).dp,
    spreadRadius: Dp = (3f + 2f * shadowStrength).dp,
    highlighted: Boolean = false,
    content: @Composable () -> Unit = {},
) {
    // A background luminance below 0.5 counts as a dark theme. This picks the shadow strength, the
    // spot colour and the gleam alpha.
    val dark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    // The ambient shadow uses half of this: 0.275 alpha in dark themes, 0.09 in light themes.
    val panelShadowAlpha = if (dark) 0.55f else 0.18f
    // Panel shadow as an elevation-shadow, so it reaches past the edges of
    // the panel as a drop-shadow.
    val shadowMod = if (shadowStrength > 0f) {
        // `clip = false` paints it outside the panel. In dark themes the spot
        // shadow uses a dark blue-grey tone instead of faint black.
        modifier.shadow(
            elevation = (10f * shadowStrength).dp,
            shape = shape,
            clip = false,
            ambientColor = Color.Black.copy(alpha = panelShadowAlpha * 0.5f),
            spotColor = if (dark) Color(0xFF1A1F26) else Color.Black.copy(alpha = 0.06f),
        )
    } else modifier

    // Tonal and shadow elevation stay at zero, so the only shadow is the one from shadowMod. The
    // caller's modifier comes before that shadow in the chain.
    Surface(
        shape = shape,
        color = color,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        contentColor = Tokens.colors.fg,
        modifier = shadowMod,
    ) {
        // The Box gives the gleam a parent to match, so the gleam takes the size of the content.
        Box {
            if (highlighted) {
                // Subtle in-panel glass gleam fading to transparent.
                Box(
                    Modifier
                        .matchParentSize()
                        .background(
                            Brush.linearGradient(
                                colors = listOf(Color.White.copy(alpha = if (dark) 0.07f else 0.55f), Color.Transparent),
                            ),
                        ),
                )
            }
            // Content is drawn after the gleam, so it sits on top of it.
            content()
        }
    }
}
