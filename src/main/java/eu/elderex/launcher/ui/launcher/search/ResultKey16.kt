package eu.elderex.launcher.ui.launcher.search

// Key of the item at the given index.
internal class ResultKey16(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * key receives both the index and the item; bad indices throw.
     */
    override fun invoke(i: Int): Any = key(i, items[i])
}
