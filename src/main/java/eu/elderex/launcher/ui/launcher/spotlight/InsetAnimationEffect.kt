package eu.elderex.launcher.ui.launcher.spotlight

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.ui.unit.Dp

import kotlin.math.abs

/**
 * Moves the [inset] `Animatable` towards [targetBottom].
 *
 * Large jumps are animated with a critically damped spring; small ones snap there directly.
 */
internal suspend fun insetAnimationEffect(targetBottom: Dp, inset: Animatable<Dp, AnimationVector1D>) {
    // For example, 0 dp to 300 dp animates, while a 30 dp step snaps. Exactly 40 dp also snaps
    // because the comparison is strict.
    if (abs((targetBottom - inset.value).value) > BODY_MAX_SINGLE_JUMP_DP) {
        inset.animateTo(targetBottom, spring(dampingRatio = 1f, stiffness = 900f))
    } else {
        inset.snapTo(targetBottom)
    }
}

/** Jumps larger than this (in dp) are animated instead of snapped. */
internal const val BODY_MAX_SINGLE_JUMP_DP = 40f
