package eu.elderex.launcher.ui.launcher.surface

/** The seven gestures as the surface sees them; one optional [GestureBindings] entry each. */
enum class PanelSlot { SwipeUp, SwipeDown, SwipeLeft, SwipeRight, DoubleTap, LongPress, HomeButton }
