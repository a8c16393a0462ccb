/*
 * Supplies a key function that returns null for every item.
 */
package eu.elderex.launcher.settings.kit

private fun <T> key(): (T?) -> Any? = { null }
