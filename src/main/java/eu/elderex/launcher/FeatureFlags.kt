package eu.elderex.launcher

/**
 * Build-wide switches read directly by code; changing a value needs a rebuild.
 */
object FeatureFlags {
    /** Experimental full-screen feed overlay. */
    val feedOverlay = true
}
