package eu.elderex.launcher.ui.launcher.search

// Key of the item at the given index.
internal class ResultKey10(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Throws for an index outside items; key gets index and item.
     */
    override fun invoke(i: Int): Any = key(i, items[i])
}
