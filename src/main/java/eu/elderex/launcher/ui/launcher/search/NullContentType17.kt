package eu.elderex.launcher.ui.launcher.search

// Content type is always null; the item is still read.
internal class NullContentType17(
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Reading items[i] keeps out-of-range indices failing even though null is returned.
     */
    override fun invoke(i: Int): Any? = null.also { items[i] }
}
