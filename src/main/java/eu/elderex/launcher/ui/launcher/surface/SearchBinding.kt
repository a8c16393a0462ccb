package eu.elderex.launcher.ui.launcher.surface

import eu.elderex.launcher.ui.settings.GestureAction
import kotlin.enums.EnumEntries

/**
 * The activation invariant: the Spotlight search drawer must always be reachable
 * by some swipe. This object answers "is it?" for a given set of bindings,
 * derived from the bindings themselves.
 */
internal object SearchBinding {
    private val slots: EnumEntries<PanelSlot> = PanelSlot.entries

    /** True iff some direction other than [excluding] binds search. */
    fun isSearchBound(bindings: GestureBindings, excluding: PanelSlot? = null): Boolean =
        slots.any { it != excluding && bindings.get(it) is GestureAction.Search }

    /** True iff the invariant is violated and a repair is needed. */
    fun needsRepair(bindings: GestureBindings): Boolean = !isSearchBound(bindings)
}
