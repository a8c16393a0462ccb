package eu.elderex.launcher.design

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer

/**
 * Only RGB is mixed; alpha stays the receiver's. fraction 0 gives this colour, 1 gives to, and 0.5
 * between black and white gives mid grey.
 */
fun Color.blendTo(to: Color, fraction: Float): Color =
    Color(
        red = red + (to.red - red) * fraction,
        green = green + (to.green - green) * fraction,
        blue = blue + (to.blue - blue) * fraction,
        alpha = alpha,
    )

/**
 * Starts from the state's current value, writes every frame back into it, and suspends until the
 * animation ends.
 */
suspend fun MutableState<Float>.animateTo(target: Float, spec: AnimationSpec<Float>) {
    val state = this
    val anim = Animatable(value)
    anim.animateTo(target, spec) { state.value = anim.value }
}

// Masks the content with a vertical alpha gradient so the selected edges fade out.
fun Modifier.edgeFade(
    fadeTop: Boolean = false,
    fadeBottom: Boolean = false,
    fraction: Float = 0.04f,
): Modifier =
    this
        .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
        .drawWithContent {
            // Offscreen compositing makes DstIn mask only this layer's content, not what lies
            // behind it. With fraction 0.04 on a 500px height, each faded edge is 20px.
            drawContent()
            drawRect(
                brush =
                    Brush.verticalGradient(
                        0f to (if (fadeTop) Color.Transparent else Color.Black),
                        fraction to Color.Black,
                        (1f - fraction) to Color.Black,
                        1f to (if (fadeBottom) Color.Transparent else Color.Black),
                    ),
                blendMode = BlendMode.DstIn,
            )
        }
