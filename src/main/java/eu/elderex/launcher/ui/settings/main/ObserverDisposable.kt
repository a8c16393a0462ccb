/*
 * Wraps a lifecycle observer as a DisposableEffectResult, so disposing the effect removes the
 * observer from its owner's lifecycle.
 */
package eu.elderex.launcher.ui.settings.main

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ObserverDisposable(
    val lifecycleOwner: LifecycleOwner,
    val observer: androidx.lifecycle.LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
