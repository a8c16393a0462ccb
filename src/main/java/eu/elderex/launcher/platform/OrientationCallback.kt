package eu.elderex.launcher.platform

/**
 * Forwards each orientation change to host.applyOrientation, keeping a strong reference to host.
 */
private class OrientationCallback(private val host: SharedLauncherActivity) : (Boolean) -> Unit {
    override fun invoke(portrait: Boolean) = host.applyOrientation(portrait)
}
