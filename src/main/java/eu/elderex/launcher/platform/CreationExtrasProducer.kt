package eu.elderex.launcher.platform

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

private class CreationExtrasProducer(
    private val producer: (() -> CreationExtras)?,
    private val host: ComponentActivity,
) : () -> CreationExtras {
    /**
     * A non-null producer wins; otherwise host's default creation extras are used.
     */
    override fun invoke(): CreationExtras = producer?.invoke() ?: host.defaultViewModelCreationExtras
}
