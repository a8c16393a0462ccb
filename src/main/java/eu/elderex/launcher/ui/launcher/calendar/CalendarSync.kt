/*
 * Lazily builds one shared CalendarSource from the application context; init must be called before
 * source, or source throws IllegalStateException.
 */
package eu.elderex.launcher.ui.launcher.calendar

import android.content.Context

object CalendarSync {

    @Volatile private var appContext: Context? = null
    @Volatile private var sourceInstance: CalendarSource? = null

    fun init(context: Context) {
        // Only the first context is kept; the second check under the lock stops two racing first
        // calls from both storing one.
        if (appContext != null) return
        synchronized(this) {
            if (appContext == null) appContext = context.applicationContext
        }
    }

    fun source(): CalendarSource {
        // Once built, the instance is returned without locking; the locked block checks again so
        // concurrent callers create only one.
        sourceInstance?.let { return it }
        return synchronized(this) {
            sourceInstance ?: run {
                val context = appContext
                    ?: throw IllegalStateException("CalendarSync.init(context) must run before use")
                CalendarSource(context).also { sourceInstance = it }
            }
        }
    }
}
