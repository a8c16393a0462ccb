/*
 * Compose effect cleanup that unregisters the battery receiver when the effect leaves composition.
 */
package eu.elderex.launcher.ui.launcher.surface

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal class BatteryReceiverDisposable(
    private val scope: DisposableEffectScope,
    private val context: Context,
    private val receiver: BatteryReceiver,
) : DisposableEffectResult {
    override fun dispose() {
        // runCatching swallows the exception unregisterReceiver throws if the receiver is no
        // longer registered.
        runCatching { context.unregisterReceiver(receiver) }
    }
}
