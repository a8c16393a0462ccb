package eu.elderex.launcher.ui.launcher

import eu.elderex.launcher.ui.launcher.apps.AppEntry
import eu.elderex.launcher.ui.settings.GestureAction

/**
 * The seven gesture slots as data — built from [Settings] in
 * [LauncherViewModel.gestures] and handed to the UI.
 */
class GestureMap(private val bindings: Map<GestureSlot, Binding>) {
    /**
     * A slot absent from the map reads as NoAction and app() gives null for it, so a partial map
     * never throws.
     */
    fun action(slot: GestureSlot): GestureAction = bindings[slot]?.action ?: GestureAction.NoAction

    /** The app the gesture launches — `null` when it isn't an app-launch gesture, or the app
     *  can't be resolved. Supplies the noun ("Swipe up: Maps"). */
    fun app(slot: GestureSlot): AppEntry? = bindings[slot]?.app
}
