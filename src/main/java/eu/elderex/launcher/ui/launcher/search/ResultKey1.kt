package eu.elderex.launcher.ui.launcher.search

// Key of the item at the given index.
internal class ResultKey1(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * An index outside items throws; key receives both index and item.
     */
    override fun invoke(i: Int): Any = key(i, items[i])
}
