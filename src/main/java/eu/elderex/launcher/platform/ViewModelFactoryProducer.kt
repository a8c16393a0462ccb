package eu.elderex.launcher.platform

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

/**
 * Reads host's default factory at each invocation, not at construction.
 */
private class ViewModelFactoryProducer(private val host: ComponentActivity) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = host.defaultViewModelProviderFactory
}
