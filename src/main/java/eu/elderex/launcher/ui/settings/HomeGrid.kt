package eu.elderex.launcher.ui.settings

/**
 * Home Screen Grid: how the page renders.
 */
data class HomeGrid(
    val columns: Int = 5,
    val iconSize: Int = 48,
    val labels: Boolean = true,
    val asList: Boolean = false,
    val listIcons: Boolean = true,
)
