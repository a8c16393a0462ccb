package eu.elderex.launcher.ui.settings

/** Hero canvas styles; unknown degrades to topography. */
object CanvasStyle {
    /**
     * Matching is exact, so "Glow" or any other unknown value becomes topography.
     */
    fun of(raw: String): String = when (raw) {
        "glow", "wallpaper" -> raw
        else -> "topography"
    }
}
