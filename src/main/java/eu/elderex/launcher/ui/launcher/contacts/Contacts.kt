package eu.elderex.launcher.ui.launcher.contacts

import android.content.Context

/**
 * Process-wide access to the device contacts. It holds only the application
 * [Context], so the source can live for the process without leaking an
 * activity. The source starts watching as soon as it is created.
 */
object Contacts {
    @Volatile
    private var appContext: Context? = null

    @Volatile
    private var sourceInstance: ContactSource? = null

    fun init(context: Context) {
        // Only the first context is kept. Later calls are ignored even with a different context.
        if (appContext != null) return
        synchronized(this) {
            if (appContext == null) appContext = context.applicationContext
        }
    }

    fun source(): ContactSource {
        // This lock-free fast path relies on the volatile field to see an instance published by
        // another thread.
        sourceInstance?.let { return it }
        synchronized(this) {
            sourceInstance?.let { return it }
            val context = checkNotNull(appContext) { "Contacts.init(context) must run before use" }
            // Constructing the source immediately registers the observer and starts the first
            // load.
            return ContactSource(context).also { sourceInstance = it }
        }
    }
}
