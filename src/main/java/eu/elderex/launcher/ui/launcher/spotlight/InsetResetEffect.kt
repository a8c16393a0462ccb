package eu.elderex.launcher.ui.launcher.spotlight

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp

import eu.elderex.launcher.ui.launcher.surface.SurfaceController

import kotlinx.coroutines.delay

import kotlin.math.abs

/**
 * While the IME is hiding, springs the [inset] down to the nav bar, then snaps it to the
 * settled target if it still differs by more than 1 dp.
 */
internal suspend fun insetResetEffect(
    inset: Animatable<Dp, AnimationVector1D>,
    navBarDp: Dp,
    settledTarget: State<Dp>,
) {
    // Returns early and leaves inset untouched when imeHidingAt is 0L.
    if (SurfaceController.imeHidingAt == 0L) return
    inset.animateTo(navBarDp, spring(dampingRatio = 1f, stiffness = 700f))
    // The target is read only after this wait, so the snap uses a value that has had 350 ms to
    // settle.
    delay(350L)
    val trueSettle = settledTarget.value
    // A gap of 1 dp or less is left alone, which avoids a visible jump.
    if (abs((trueSettle - inset.value).value) > 1f) inset.snapTo(trueSettle)
}
