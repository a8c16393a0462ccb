/*
 * Holds an optional GestureAction for each of seven slots, and get looks one up by PanelSlot
 * through a when with no else branch, so a new PanelSlot fails to compile until it is mapped; a
 * null field is returned as is.
 */
package eu.elderex.launcher.ui.launcher.surface

import eu.elderex.launcher.ui.settings.GestureAction

data class GestureBindings(
    val swipeUp: GestureAction?,
    val swipeDown: GestureAction?,
    val swipeLeft: GestureAction?,
    val swipeRight: GestureAction?,
    val doubleTap: GestureAction?,
    val longPress: GestureAction?,
    val homeButton: GestureAction?,
) {
    fun get(slot: PanelSlot): GestureAction? = when (slot) {
        PanelSlot.SwipeUp -> swipeUp
        PanelSlot.SwipeDown -> swipeDown
        PanelSlot.SwipeLeft -> swipeLeft
        PanelSlot.SwipeRight -> swipeRight
        PanelSlot.DoubleTap -> doubleTap
        PanelSlot.LongPress -> longPress
        PanelSlot.HomeButton -> homeButton
    }
}
