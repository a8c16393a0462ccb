package eu.elderex.launcher.ui.launcher.apps

/**
 * A resolved icon drawable inside an external icon pack.
 *
 * @property packPackage package name of the icon pack that owns the drawable.
 * @property drawableName drawable resource name inside the pack.
 */
data class PackIcon(
    val packPackage: String,
    val drawableName: String,
)
