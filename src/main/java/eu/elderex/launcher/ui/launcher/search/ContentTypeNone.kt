package eu.elderex.launcher.ui.launcher.search

/** List content types for the search rows; every row has a null content type. */
internal class ContentTypeNone<T>(private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The lookup still throws for an out-of-range index, though the result is always null.
        items[index]
        return null
    }
}
