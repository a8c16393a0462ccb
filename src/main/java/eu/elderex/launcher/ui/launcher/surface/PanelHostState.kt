package eu.elderex.launcher.ui.launcher.surface

class PanelHostState(
    private val direction: Swipe?,
    private val state: SurfaceStore,
) : PanelHost {
    /**
     * Both properties read the store on each access rather than caching, so they follow its
     * current state.
     */
    override val progress: Float get() = state.state.progress

    override val isActive: Boolean
        get() = state.state.progress >= 1f &&
            state.state.panel != Panel.Home

    override fun close() {
        state.close()
    }

    override fun setDragDismiss(dismissable: Boolean) {
        state.setDismissable(dismissable)
    }

    override fun providerDragged(progress: Float) {
        state.providerDragged(progress)
    }

    override fun providerReleased(open: Boolean) {
        state.providerReleased(open)
    }
}
