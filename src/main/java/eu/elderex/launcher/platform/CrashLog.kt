package eu.elderex.launcher.platform

import android.content.Context
import android.os.Process
import android.util.Log
import java.io.File
import java.util.Date
import kotlin.system.exitProcess

/**
 * Installs a process-wide crash logger.
 *
 * The trace is written both to logcat and to an append-only `crash.txt`
 * in the app's external files directory (or its internal files directory
 * when external storage isn't available).
 *
 * Delegates to the previously installed handler, or kills the process when
 * there was none.
 */
fun installCrashLog(context: Context) {
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    // Falls back to internal storage when getExternalFilesDir returns null, as it does when shared
    // storage is unavailable.
    val logDir = context.getExternalFilesDir(null) ?: context.filesDir
    Thread.setDefaultUncaughtExceptionHandler { thread, error ->
        try {
            val message = "\n=== ${Date()} (${thread.name}) ===\n${error.stackTraceToString()}\n"
            // runCatching keeps a failed file write from skipping the logcat line below.
            runCatching {
                val crashFile = File(logDir, "crash.txt")
                // Start the file over once it grows past 256KB.
                if (crashFile.length() > 256 * 1024L) crashFile.writeText("")
                crashFile.appendText(message)
            }
            Log.e("NCSK", message)
        } catch (ignored: Throwable) {
            // Never throw from inside the crash handler.
        }
        // With no earlier handler, nothing else would end the process, so it is killed here, with
        // exitProcess as a backstop.
        if (previous == null) {
            Process.killProcess(Process.myPid())
            exitProcess(10)
        }
        // Called only after logging, with the original thread and error.
        previous.uncaughtException(thread, error)
    }
}
