package eu.elderex.launcher.ui

import android.util.Log
import java.util.concurrent.CancellationException

/**
 * Riporta le eccezioni al logcat con il tag `NCSK`.
 * La cancellazione di coroutine è controllo di flusso, non guasto: non si logga.
 */
object AppLog {
    fun exception(e: Throwable) {
        // Kotlin's coroutine CancellationException is this same JVM class, so its subclasses are
        // skipped too.
        if (e is CancellationException) return
        Log.e("NCSK", Log.getStackTraceString(e))
    }
}
