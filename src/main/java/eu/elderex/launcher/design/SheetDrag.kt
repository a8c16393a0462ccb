package eu.elderex.launcher.design

/**
 * The pure half of a swipe-to-dismiss sheet's drag gesture — no Compose, no coroutines, just the
 * numbers a drag-end decision depends on.
 *
 * [progress] reaches exactly 1f at one full [sheetHeightPx] of drag.
 */
object SheetDrag {
    /**
     * A zero-height sheet, for example before layout, gives 0 instead of dividing by zero.
     */
    fun progress(offsetPx: Float, sheetHeightPx: Float): Float =
        if (sheetHeightPx <= 0f) 0f else (offsetPx / sheetHeightPx).coerceIn(0f, 1f)

    fun shouldDismiss(
        offsetPx: Float,
        sheetHeightPx: Float,
        velocityPxPerSecond: Float,
        thresholdFraction: Float = 0.25f,
        flingVelocityPxPerSecond: Float = 800f,
    ): Boolean {
        // An upward or zero offset never dismisses, however fast the fling.
        if (offsetPx <= 0f) return false
        if (velocityPxPerSecond >= flingVelocityPxPerSecond) return true
        // For example, a 400px sheet dismisses past 100px.
        return sheetHeightPx > 0f && offsetPx >= sheetHeightPx * thresholdFraction
    }
}
