package eu.elderex.launcher.ui.launcher.surface

import kotlin.math.abs
import kotlin.ranges.coerceIn

/**
 * Pure gesture math: turns raw pointer deltas into a resolved [Swipe],
 * continuous drag progress, commit/pull-back decisions and edge checks, all as
 * plain functions with no Compose dependency.
 */
internal object GestureEngine {
    /** Edge band in dp, scaled by density, in which a swipe start counts as an edge start. */
    private const val EdgeGuardDp: Float = 48f

    /**
     * Resolves which [GestureAxis] an accumulated delta belongs to once it has
     * travelled [slopPx] on either axis. Returns `null` while still within the slop.
     * Horizontal wins ties.
     */
    fun resolveAxis(deltaX: Float, deltaY: Float, slopPx: Float): GestureAxis? {
        val ax = abs(deltaX)
        val ay = abs(deltaY)
        // Below the slop on both axes the gesture is still undecided. Reaching the slop exactly
        // counts as resolved. With slop 8, (7, -7) gives null and (8, 3) gives Horizontal.
        if (ax < slopPx && ay < slopPx) return null
        return if (ax >= ay) GestureAxis.Horizontal else GestureAxis.Vertical
    }

    /** Maps a latched [axis] and the signed movement to the directional [Swipe]. */
    fun swipeFor(axis: GestureAxis, deltaX: Float, deltaY: Float): Swipe = when (axis) {
        // Screen y grows downward, so negative deltaY is Up. A zero delta maps to Down or Right.
        GestureAxis.Vertical -> if (deltaY < 0f) Swipe.Up else Swipe.Down
        GestureAxis.Horizontal -> if (deltaX < 0f) Swipe.Left else Swipe.Right
    }

    /**
     * Continuous progress in `[0, 1]` of [travelPx] over [extentPx];
     * `0` when the extent is not positive.
     */
    fun progress(travelPx: Float, extentPx: Float): Float {
        if (extentPx <= 0f) return 0f
        // For example, 150 of 600 px gives 0.25. Negative travel clamps to 0 and overshoot clamps
        // to 1.
        return (travelPx / extentPx).coerceIn(0f, 1f)
    }

    /**
     * Returns true if the drag was pulled back below half of its peak travel,
     * which cancels the command (snap-back) rather than committing it.
     */
    fun cancelledByPullBack(peakTravelPx: Float, currentTravelPx: Float): Boolean {
        // With a peak of 200 px, a current travel of 90 px cancels. A zero peak never cancels.
        return peakTravelPx > 0f && currentTravelPx < peakTravelPx * 0.5f
    }

    /**
     * True when a gesture that began at [startX] lies within the edge band of
     * either horizontal screen edge.
     */
    fun isEdgeStart(startX: Float, screenWidthPx: Float, density: Float): Boolean {
        val guard = EdgeGuardDp * density
        // At density 2.75 the band is 132 px, so on a 1080 px screen starts below 132 or above 948
        // count as edge starts.
        return startX < guard || startX > screenWidthPx - guard
    }

    /**
     * Final commit decision on finger-lift: enough progress, or a fast enough fling.
     */
    fun shouldCommit(progress: Float, velocity: Float, flingThreshold: Float, commitThreshold: Float): Boolean {
        // Either condition alone commits, and both comparisons include the threshold.
        return progress >= commitThreshold || velocity >= flingThreshold
    }
}
