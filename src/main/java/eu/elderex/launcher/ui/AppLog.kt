package eu.elderex.launcher.ui

import android.util.Log
import java.util.concurrent.CancellationException

/**
 * Reports exceptions to logcat with the tag `NCSK`.
 * Coroutine cancellation is control flow, not a failure, so it is not logged.
 */
object AppLog {
    fun exception(e: Throwable) {
        // Kotlin's coroutine CancellationException is this same JVM class, so its subclasses are
        // skipped too.
        if (e is CancellationException) return
        Log.e("NCSK", Log.getStackTraceString(e))
    }
}
