package eu.elderex.launcher.ui.launcher

/** The seven gestures as the settings see them; the surface's view of the same set is PanelSlot. */
enum class GestureSlot { Up, Down, Left, Right, DoubleTap, LongPress, Home }
