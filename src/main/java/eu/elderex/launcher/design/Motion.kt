package eu.elderex.launcher.design

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.spring

/**
 * Central motion tokens — spring constants and easing curves shared by
 * press, menu and settle animations.
 */
object Motion {
    /** Decelerating (ease-out) easing; default easing for [tween]. */
    val easeOut = CubicBezierEasing(0.22f, 1.0f, 0.36f, 1.0f)

    /** Accelerating (ease-in) easing for secondary movement. */
    val easeIn = CubicBezierEasing(0.4f, 0.0f, 1.0f, 1.0f)

    /** Material standard easing. */
    val wipeEasing = FastOutSlowInEasing

    /** Press-down spring: snappy, no overshoot. */
    fun pressDown(): FiniteAnimationSpec<Float> =
        spring(dampingRatio = 1.00f, stiffness = 520f)

    /** Release spring: tiny overshoot so the surface "snaps back" with life. */
    fun pressUp(): FiniteAnimationSpec<Float> =
        spring(dampingRatio = 0.80f, stiffness = 380f)

    /** Neutral settle spring. */
    fun settle(): FiniteAnimationSpec<Float> =
        spring(dampingRatio = 0.86f, stiffness = 280f)

    /** Menu/sheet open spring — slightly underdamped, gentle overshoot. */
    fun menuOpen(): FiniteAnimationSpec<Float> = spring(
        dampingRatio = 0.90f,
        stiffness = 300f,
    )

    /**
     * With reduced set, the spec has zero duration and the delay and easing are ignored; otherwise
     * easing defaults to easeOut.
     */
    fun <T> tween(
        duration: Int,
        delay: Int = 0,
        easing: Easing = easeOut,
        reduced: Boolean = false,
    ): FiniteAnimationSpec<T> =
        if (reduced) TweenSpec(durationMillis = 0) else TweenSpec(duration, delay, easing)

    /** Scale 0.2 → 1.0 driven by menu-open progress. */
    fun menuOpenProgressToScale(progress: Float): Float =
        0.2f + progress.coerceIn(0f, 1f) * 0.8f

    /**
     * Sharp fade-in: reaches full alpha once progress passes 0.28.
     */
    fun menuOpenProgressToAlpha(progress: Float): Float =
        FastOutSlowInEasing.transform((progress / 0.28f).coerceIn(0f, 1f))

    /** Fade-out that starts once close progress passes 0.3. */
    fun menuCloseProgressToAlpha(progress: Float): Float =
        1f - FastOutSlowInEasing.transform(((progress - 0.30f) / 0.70f).coerceIn(0f, 1f))

    /**
     * Manual eased curve for menu progress 0→1, never below 0.
     */
    fun springIn(progress: Float): Float {
        // Out-of-range progress is pinned so the curve is only evaluated on 0..1.
        val t = progress.coerceIn(0f, 1f)
        val u = t - 1f
        // Cubic in u = t - 1: t = 0 gives 0 and t = 1 gives 1. It peaks near 1.07 around t ≈ 0.62
        // before settling, so callers see a small overshoot.
        val eased = 1f + 2.35f * u * u * u + 1.35f * u * u
        // Only the lower bound is clamped; values above 1 pass through.
        return eased.coerceAtLeast(0f)
    }

    /**
     * Alpha for entrance animations; fully opaque when motion is reduced.
     */
    fun entranceAlpha(progress: Float, reduceMotion: Boolean): Float {
        // Reduced motion skips the fade entirely, whatever the progress.
        if (reduceMotion) return 1f
        return progress.coerceIn(0f, 1f)
    }
}
