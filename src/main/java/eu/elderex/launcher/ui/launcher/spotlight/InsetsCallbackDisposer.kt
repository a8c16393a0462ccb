/*
 * Removes the insets animation callback from the held view when the effect ends.
 */
package eu.elderex.launcher.ui.launcher.spotlight

import android.view.View

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.ViewCompat

/** Detach when the overlay composes away. */
internal class InsetsCallbackDisposer(private val windowView: View) : DisposableEffectResult {
    override fun dispose() {
        // Null clears whatever callback the view currently holds.
        ViewCompat.setWindowInsetsAnimationCallback(windowView, null)
    }
}
