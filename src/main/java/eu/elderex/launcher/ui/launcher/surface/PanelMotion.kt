package eu.elderex.launcher.ui.launcher.surface

/**
 * How a panel enters over Home. A [Kind.Slide] panel travels in from the side the finger came
 * from (a swipe left brings it in from the right edge, a swipe up from the bottom); a [Kind.Pop]
 * panel lifts or scales in place.
 */
object PanelMotion {
    enum class Kind { Slide, Pop }

    /** The feed pages in beside Home; the other panels pop over it. */
    fun kind(panel: Panel): Kind = if (panel is Panel.Feed) Kind.Slide else Kind.Pop

    fun entryOffsetX(swipe: Swipe, width: Float): Float = when (swipe) {
        Swipe.Left -> width
        Swipe.Right -> -width
        else -> 0f
    }

    fun entryOffsetY(swipe: Swipe, height: Float): Float = when (swipe) {
        Swipe.Up -> height
        Swipe.Down -> -height
        else -> 0f
    }
}
