package eu.elderex.launcher.ui.launcher.apps

import android.content.pm.PackageManager
import java.lang.reflect.Method
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import rikka.shizuku.Shizuku

/**
 * Force-stop apps by running `am force-stop <package>` through Shizuku.
 *
 * The process is spawned via Shizuku's `newProcess`, which is reached by reflection. If `newProcess`
 * can't be resolved, [forceStop] fails safely (returns false) — it never crashes a caller.
 *
 * Requires the Shizuku binder to be alive ([available]) and the Shizuku permission granted ([granted]).
 */
object ForceStop {

    /** Resolved reflectively so a missing method degrades safely instead of throwing at class-load. */
    val newProcess: Method? by lazy {
        // Any lookup failure, such as a missing method or a signature change, leaves this null.
        runCatching {
            Shizuku::class.java.getDeclaredMethod(
                "newProcess",
                Array<String>::class.java,
                Array<String>::class.java,
                String::class.java,
            ).apply { isAccessible = true }
        }.getOrNull()
    }

    /** True when the Shizuku binder is reachable (Shizuku app running). Safe to call any time. */
    fun available(): Boolean = runCatching { Shizuku.pingBinder() }.getOrDefault(false)

    /** True when Shizuku is running AND this app holds the Shizuku API permission. */
    fun granted(): Boolean =
        available() && runCatching {
            // Also false if the binder dies between the ping and this check.
            Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED
        }.getOrDefault(false)

    /**
     * Ask Shizuku for its API permission. Denial is silent — the caller can re-prompt.
     */
    fun request() {
        if (!available()) return
        // The grant or denial is not returned here, so check granted() later.
        runCatching { Shizuku.requestPermission(REQUEST_CODE) }
    }

    /**
     * Force-stop [packageName] via `am force-stop`. Runs on an IO worker.
     * Returns true when granted + binder alive + the shell command exited 0.
     */
    suspend fun forceStop(packageName: String): Boolean = withContext(Dispatchers.IO) {
        // Permission is checked on every call because it can be revoked at any time.
        if (!granted() || packageName.isBlank()) return@withContext false
        val method = newProcess ?: return@withContext false
        runCatching {
            // The first argument is null because the method is static. The remaining two arguments
            // are passed as null.
            val process = method.invoke(
                null,
                arrayOf("am", "force-stop", packageName),
                null,
                null,
            ) as? Process ?: return@runCatching false
            // waitFor() blocks until the command ends, which is why this runs on Dispatchers.IO.
            process.waitFor() == 0
        }.getOrDefault(false)
    }

    private const val REQUEST_CODE = 4349
}
