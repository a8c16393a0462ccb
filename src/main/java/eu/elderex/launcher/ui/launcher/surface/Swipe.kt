package eu.elderex.launcher.ui.launcher.surface

/** Direction a swipe travels in. */
enum class Swipe { Up, Down, Left, Right }
