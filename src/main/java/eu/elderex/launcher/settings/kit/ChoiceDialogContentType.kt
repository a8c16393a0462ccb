/*
 * Turns a per-item content-type function into a lookup by list index.
 */
package eu.elderex.launcher.settings.kit

private fun <T> contentType(contentType: (T) -> Any?, items: List<T>): (Int) -> Any? =
    { contentType(items[it]) }
