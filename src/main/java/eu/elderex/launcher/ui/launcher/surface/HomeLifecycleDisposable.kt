package eu.elderex.launcher.ui.launcher.surface

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import eu.elderex.launcher.ui.launcher.surface.home.Music

// DisposableEffect cleanup: drop the lifecycle observer and take music
// out of the foreground.
internal class HomeLifecycleDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val music: Music,
) : DisposableEffectResult {
    override fun dispose() {
        // The observer is removed before foreground is cleared, so it gets no further lifecycle
        // events once music is backgrounded.
        lifecycleOwner.lifecycle.removeObserver(observer)
        music.setForeground(false)
    }
}
