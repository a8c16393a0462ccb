package eu.elderex.launcher.ui.launcher.apps

import android.content.Context
import android.content.Intent
import java.io.File

/**
 * A monotonic counter that bumps whenever a personalization change happens. The counter lives in a
 * dedicated SharedPreferences file, and every bump is also signalled with a broadcast to the core
 * package.
 */
object CustomizationRevision {

    private const val FILE = "ncsk_customization"
    private const val KEY = "revision"
    private const val ACTION = "eu.elderex.launcher.action.CUSTOMIZATIONS_CHANGED"

    /** Our own app context, set via init(). */
    @Volatile
    private var appContext: Context? = null

    /** Call once at startup. */
    fun init(context: Context) {
        // Only the first call counts. The application context is kept so no Activity is held.
        if (appContext == null) appContext = context.applicationContext
    }

    /** The current revision (0 if unreadable). Cheap; call often. */
    val value: Long
        get() = appContext
            ?.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            ?.getLong(KEY, 0L)
            ?: 0L

    /** Increments the revision and signals that it changed. */
    fun bump(packageName: String?): Long {
        // Before init() nothing is stored or sent, and 0 is returned.
        val app = appContext ?: return 0L
        val prefs = app.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        val next = prefs.getLong(KEY, 0L) + 1L
        // apply() updates the in-memory value at once, so [value] returns next right away.
        prefs.edit().putLong(KEY, next).apply()
        // A failed broadcast is ignored. The new revision stays saved.
        runCatching {
            // setPackage limits delivery to the core package.
            app.sendBroadcast(Intent(ACTION).setPackage("eu.elderex.core").apply {
                putExtra("revision", next)
                if (packageName != null) putExtra("package", packageName)
            })
        }
        return next
    }

    /**
     * Where rendered custom icons are cached on disk. It's purely a generated cache, so wiping it is
     * harmless; [clearIconCache] does that.
     */
    fun iconCacheDir(context: Context): File = File(context.cacheDir, "ncsk_icons").apply { mkdirs() }

    /** The cache file for one icon, keyed by [pkg] and [size]; the cache is wiped when the revision changes. */
    fun iconCacheFile(context: Context, pkg: String, size: Int): File =
        File(iconCacheDir(context), "${pkg}_$size.png")

    /** Wipes the custom-icon cache so icons get re-rendered fresh. */
    fun clearIconCache(context: Context) {
        // listFiles() returns null if the directory can't be read. That case does nothing.
        iconCacheDir(context).listFiles()?.forEach { it.delete() }
    }
}
