package eu.elderex.launcher.ui.launcher.search

/**
 * Maps a row index to the list key of the item at that index.
 */
internal class ItemKeyLookup<T>(
    private val key: (Int, T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * The key sees both position and item. An out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = key(index, items[index])
}
