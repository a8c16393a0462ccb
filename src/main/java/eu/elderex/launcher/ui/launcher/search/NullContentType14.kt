package eu.elderex.launcher.ui.launcher.search

// Content type is always null; the item is still read.
internal class NullContentType14(
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * The read makes an index outside items throw instead of passing silently.
     */
    override fun invoke(i: Int): Any? = null.also { items[i] }
}
