/*
 * Detaches a lifecycle observer when a Compose disposable effect ends, removing the given observer
 * from the owner's lifecycle on dispose.
 */
package eu.elderex.launcher.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class AccessibilityDisposable(
	private val lifecycleOwner: LifecycleOwner,
	private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
	override fun dispose() {
		lifecycleOwner.lifecycle.removeObserver(observer)
	}
}
