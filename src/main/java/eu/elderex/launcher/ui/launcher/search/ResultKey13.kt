package eu.elderex.launcher.ui.launcher.search

// Key of the item at the given index.
internal class ResultKey13(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * An out-of-range index throws before key is ever called here.
     */
    override fun invoke(i: Int): Any = key(i, items[i])
}
