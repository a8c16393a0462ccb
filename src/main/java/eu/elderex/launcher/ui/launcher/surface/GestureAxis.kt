package eu.elderex.launcher.ui.launcher.surface

/** Axis a drag is latched to once it leaves the slop. */
enum class GestureAxis { Horizontal, Vertical }
