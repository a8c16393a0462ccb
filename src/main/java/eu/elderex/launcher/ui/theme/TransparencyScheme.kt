package eu.elderex.launcher.ui.theme

// Opacity multipliers for the backdrop, panels and raised panels.
data class TransparencyScheme(
    val backdrop: Float = 1f,
    val panel: Float = 1f,
    val raisedPanel: Float = 1f,
)
