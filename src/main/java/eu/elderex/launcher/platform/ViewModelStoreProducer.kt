package eu.elderex.launcher.platform

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

/**
 * Looks up host.viewModelStore at each invocation, not at construction.
 */
private class ViewModelStoreProducer(private val host: ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = host.viewModelStore
}
