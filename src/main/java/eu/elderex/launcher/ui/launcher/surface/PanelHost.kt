package eu.elderex.launcher.ui.launcher.surface

/** Commands a panel drives its host with; see [PanelHostState]. */
interface PanelHost {
    fun close()

    fun setDragDismiss(dismissable: Boolean)

    /** Tracks a provider-panel content drag. */
    fun providerDragged(progress: Float)

    /** Settles a provider-panel content drag. */
    fun providerReleased(open: Boolean)

    /** 0 = fully closed, 1 = panel fully visible. */
    val progress: Float

    /** True when [progress] has reached 1 and a panel other than
     *  [Panel.Home] is open. */
    val isActive: Boolean
}
