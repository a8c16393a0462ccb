/*
 * Suspends the caller while the appearance value animates to fully shown.
 */
package eu.elderex.launcher.ui.launcher.spotlight

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/** Fades the overlay in over 160 ms. */
internal suspend fun appearAnimationEffect(appeared: Animatable<Float, AnimationVector1D>) {
    // Starts immediately (zero delay) with tween's default easing.
    appeared.animateTo(1f, tween(160, 0))
}
