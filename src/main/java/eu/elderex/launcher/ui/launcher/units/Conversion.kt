package eu.elderex.launcher.ui.launcher.units

/** One converted result. [key] is its `unit://` address. */
data class Conversion(val input: String, val output: String) {

    /**
     * Derived from input alone, so equal inputs share one key.
     */
    val key: String get() = "unit://" + input
}
