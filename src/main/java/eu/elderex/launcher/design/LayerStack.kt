/*
 * Holds layer entries in a Compose snapshot state list, so adding or removing one recomposes
 * readers of visible.
 */
package eu.elderex.launcher.design

import androidx.compose.runtime.mutableStateListOf

class LayerStack internal constructor() {
    private val entries = mutableStateListOf<LayerEntry>()

    internal fun add(entry: LayerEntry) {
        entries.add(entry)
    }

    internal fun remove(entry: LayerEntry) {
        // Removes the first equal entry; as a data class, LayerEntry compares both zIndex and the
        // content lambda.
        entries.remove(entry)
    }

    /**
     * Returned in insertion order, not sorted by zIndex.
     */
    internal val visible: List<LayerEntry>
        get() = entries
}
