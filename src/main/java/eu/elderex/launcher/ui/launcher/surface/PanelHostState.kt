/*
 * Implements PanelHost by reading the progress and the open panel from a SurfaceStore and passing
 * every command straight to it.
 */
package eu.elderex.launcher.ui.launcher.surface

class PanelHostState(
    private val direction: Swipe?,
    private val store: SurfaceStore,
) : PanelHost {
    override val progress: Float get() = store.state.progress

    /**
     * Both checks are needed: Home at progress 1 is not active, and neither is a panel still
     * opening below 1.
     */
    override val isActive: Boolean
        get() = store.state.progress >= 1f &&
            store.state.panel != Panel.Home

    override fun close() {
        store.close()
    }

    override fun setDragDismiss(dismissable: Boolean) {
        store.setDismissable(dismissable)
    }

    override fun providerDragged(progress: Float) {
        store.providerDragged(progress)
    }

    override fun providerReleased(open: Boolean) {
        store.providerReleased(open)
    }
}
