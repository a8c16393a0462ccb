package eu.elderex.launcher.ui.launcher.surface

/**
 * The side-effect a gesture resolves to, executed by the host.
 *
 * [Launch] carries the bound app's key.
 */
sealed interface SurfaceAction {
    data class Open(val panel: Panel) : SurfaceAction

    data object Close : SurfaceAction

    data class System(val action: SystemAction) : SurfaceAction

    /**
     * A null key is passed through as is, for the host to handle.
     */
    data class Launch(val key: String?) : SurfaceAction

    data object None : SurfaceAction
}
