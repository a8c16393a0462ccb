/*
 * Paints a full-size launcher backdrop: a base color picked from the theme's background luminance,
 * two radial glows in the palette's gradient colors, and a repeated noise texture drawn over them.
 * One float state acts as a clock; a lifecycle-bound coroutine advances it, and the draw lambda
 * turns it into sine and cosine offsets for the glow centers. When animation is off, the clock
 * stays at zero and the glows hold fixed positions.
 */
package eu.elderex.launcher.ui.launcher.surface

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.res.imageResource
import androidx.lifecycle.repeatOnLifecycle
import eu.elderex.launcher.R
import eu.elderex.launcher.design.Tokens

/**
 * The launcher's background surface.
 *
 * A base color with two radial gradients in the palette's gradient colors that slowly drift while
 * the screen is resumed, and a tiled noise texture drawn on top.
 */
@Composable
fun Background(
    modifier: Modifier = Modifier,
    animated: Boolean = true,
    alpha: Float = 1f,
) {
    // A theme background with luminance 0.2 counts as dark; one with 0.8 counts as light.
    val isDark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    
    // Background color
    val base = Color(if (isDark) 0xFF060A12 else 0xFFEDF2F9)
    
    // Colors from the palette
    val gradientStart = Tokens.colors.gradientStart
    val gradientEnd = Tokens.colors.gradientEnd
    
    // This scales both glow alphas, so in light mode the first glow drops from 0.22 to 0.088.
    val primaryIntensity = if (isDark) 1.0f else 0.4f

    // --- BRAND NOISE OVERLAY ---
    val noiseBitmap = ImageBitmap.imageResource(id = R.drawable.ncsk_noise)
    // Keyed on the bitmap, so the shader brush is rebuilt only when a different bitmap instance
    // arrives.
    val noiseBrush = remember(noiseBitmap) {
        androidx.compose.ui.graphics.ShaderBrush(
            androidx.compose.ui.graphics.ImageShader(
                noiseBitmap,
                androidx.compose.ui.graphics.TileMode.Repeated,
                androidx.compose.ui.graphics.TileMode.Repeated
            )
        )
    }

    // --- ANIMATION CLOCK ---
    val time = remember { mutableFloatStateOf(0f) }
    val animationsEnabled = rememberBackdropAnimationsEnabled()
    
    // With the clock frozen at 0, orb one rests at (0.78w, 0.10h) and orb two at (0.30w, 0.62h).
    if (animated && animationsEnabled) {
        val lifecycleOwner = androidx.lifecycle.compose.LocalLifecycleOwner.current
        LaunchedEffect(lifecycleOwner) {
            // Leaving RESUMED cancels the loop. Resuming restarts it from the retained clock
            // value, so the motion continues rather than jumping back.
            lifecycleOwner.repeatOnLifecycle(androidx.lifecycle.Lifecycle.State.RESUMED) {
                while (true) {
                    // At about 11 ticks a second, the clock gains roughly 1.44 units per second,
                    // so orb one's horizontal swing repeats about every 12 seconds.
                    kotlinx.coroutines.delay(90)
                    time.floatValue += 0.13f
                }
            }
        }
    }
    
    // The graphics layer fades the whole composited result, including the base color.
    Box(
        modifier = modifier
            .fillMaxSize()
            .graphicsLayer { this.alpha = alpha }
            .background(base)
            // Orbit layer 1: gradient start color
            .drawBehind {
                // Reading the clock inside this draw lambda means each tick triggers a redraw.
                val w = size.width; val h = size.height
                // Primary orbit near the top right
                val orb1X = w * (0.78f + kotlin.math.sin(time.floatValue * 0.35f) * 0.16f)
                // The vertical center ranges from -0.14h to 0.10h, so it often sits above the top
                // edge.
                val orb1Y = h * (-0.02f + kotlin.math.cos(time.floatValue * 0.25f) * 0.12f)
                drawRect(
                    brush = androidx.compose.ui.graphics.Brush.radialGradient(
                        colors = listOf(gradientStart.copy(alpha = 0.22f * primaryIntensity), Color.Transparent),
                        center = androidx.compose.ui.geometry.Offset(orb1X, orb1Y),
                        radius = w * 1.0f
                    )
                )
                
                // Orbit layer 2: gradient end color, near the lower left
                val orb2X = w * (0.16f + kotlin.math.cos(time.floatValue * 0.21f) * 0.14f)
                // Orb two's center stays within 0.02w to 0.30w and 0.48h to 0.76h.
                val orb2Y = h * (0.62f + kotlin.math.sin(time.floatValue * 0.29f) * 0.14f)
                drawRect(
                    brush = androidx.compose.ui.graphics.Brush.radialGradient(
                        colors = listOf(gradientEnd.copy(alpha = 0.17f * primaryIntensity), Color.Transparent),
                        center = androidx.compose.ui.geometry.Offset(orb2X, orb2Y),
                        radius = w * 0.9f
                    )
                )
                
                // Noise texture layer overlay on top of the orbs
                drawRect(noiseBrush)
            }
    )
}
