package eu.elderex.launcher.ui.icon

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.LauncherApps
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.UserManager
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.content.ContextCompat
import eu.elderex.launcher.ui.launcher.apps.AppEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Loads and caches app icons off the main thread.
 *
 * Icons are produced as Compose [ImageBitmap]s in an LRU cache, can be
 * prefetched in the background, and are exposed to composables as a
 * [androidx.compose.ui.graphics.painter.Painter] via `rememberAppIconPainter`
 * so a cache miss renders an empty slot and fills in once loaded.
 */
internal class IconLoader (context: Context) {
    private val appContext = context
    private val packageManager = appContext.packageManager
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val cache = IconLoaderCache()

    /** Drops cached icons of a package when it is installed, changed, replaced or removed. */
    init {
        // If registration throws, loading still works but package changes evict nothing.
        runCatching {
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_PACKAGE_ADDED)
                addAction(Intent.ACTION_PACKAGE_REMOVED)
                addAction(Intent.ACTION_PACKAGE_CHANGED)
                addAction(Intent.ACTION_PACKAGE_REPLACED)
                addDataScheme("package")
            }
            // Registered once on the application context by the singleton and never unregistered.
            ContextCompat.registerReceiver(
                appContext,
                object : BroadcastReceiver() {
                    override fun onReceive(context: Context?, intent: Intent?) {
                        val pkg = intent?.data?.schemeSpecificPart
                        // A broadcast without a package name clears the whole cache.
                        if (pkg.isNullOrBlank()) {
                            cache.evictAll()
                            return
                        }
                        // Drop every activity-icon cache key for this package and
                        // any user-selection key for it.
                        val appPrefix = "app://$pkg:"
                        val selPart = "#$pkg/"
                        for (key in cache.snapshot().keys) {
                            // The "#pkg/" match also drops icons any app takes from icon pack pkg,
                            // so updating a pack refreshes them.
                            if (key.startsWith(appPrefix) || key.contains(selPart)) {
                                cache.remove(key)
                            }
                        }
                    }
                },
                filter,
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )
        }
    }

    /** Returns a cached icon bitmap, or null if not yet loaded. */
    fun cached(entry: AppEntry, sizePx: Int): ImageBitmap? =
        cache[iconCacheKey(entry, sizePx, hasUserSelection = entry.icon != null)]

    /** Loads (from cache if possible) the icon for [entry], rendered at [sizePx]. */
    suspend fun load(entry: AppEntry, sizePx: Int): ImageBitmap? {
        cached(entry, sizePx)?.let { return it }
        return withContext(Dispatchers.IO) {
            // Check again inside the IO context in case another call has
            // filled the cache meanwhile.
            cached(entry, sizePx) ?: run {
                val chosenDrawable = chosenDrawable(entry)
                val drawable = chosenDrawable ?: systemDrawable(entry) ?: return@run null
                // sizePx must be positive; 48 gives a 48×48 ARGB_8888 bitmap of 9,216 bytes.
                val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                // The drawable is stretched to the full square, whatever its intrinsic size.
                drawable.setBounds(0, 0, sizePx, sizePx)
                drawable.draw(canvas)
                val image = bitmap.asImageBitmap()
                // Keyed by whether the pack drawable actually loaded, so a failed selection stores
                // the system icon under the plain key, never the selection key.
                cache.put(iconCacheKey(entry, sizePx, hasUserSelection = chosenDrawable != null), image)
                image
            }
        }
    }

    private fun systemDrawable(entry: AppEntry): Drawable? {
        if (entry.userSerial >= 0L) {
            val userManager = appContext.getSystemService(UserManager::class.java)
            val launcherApps = appContext.getSystemService(LauncherApps::class.java)
            val userHandle = userManager?.getUserForSerialNumber(entry.userSerial)
            if (userHandle != null && launcherApps != null) {
                val badged = runCatching {
                    // Prefers the entry's own component, falling back to the package's first
                    // listed activity.
                    val app = launcherApps.getActivityList(entry.packageName, userHandle)
                        .firstOrNull { activity -> activity.componentName == entry.componentName }
                        ?: launcherApps.getActivityList(entry.packageName, userHandle).firstOrNull()
                    // Density 0 requests the default density; the icon carries the profile badge.
                    app?.getBadgedIcon(0)
                }.getOrNull()
                if (badged != null) return badged
            }
        }
        // Unbadged fallback when the per-user lookup is skipped or yields nothing.
        return runCatching { packageManager.getActivityIcon(entry.componentName) }.getOrNull()
            ?: runCatching { packageManager.getApplicationIcon(entry.packageName) }.getOrNull()
    }

    private fun chosenDrawable(entry: AppEntry): Drawable? {
        val sel = entry.icon ?: return null
        return runCatching { IconPacks.loadDrawable(appContext, sel.packPackage, sel.drawableName) }.getOrNull()
    }

    /** Returns a cached or freshly-decoded Android bitmap for [entry], or null if no icon is available. */
    suspend fun loadBitmap(entry: AppEntry, sizePx: Int): Bitmap? = load(entry, sizePx)?.asAndroidBitmap()

    /** Warms the cache for [entries] so later draws are instant. */
    fun prefetch(entries: List<AppEntry>, sizePx: Int) {
        // Copied so later changes to the caller's list don't affect this loop.
        val snapshot = entries.toList()
        if (snapshot.isEmpty()) return
        // Entries load one after another; SupervisorJob keeps a failed prefetch from cancelling
        // the scope.
        scope.launch {
            for (entry in snapshot) load(entry, sizePx)
        }
    }

    companion object {
        @Volatile
        private var instance: IconLoader? = null

        /**
         * Double-checked locking; the first caller's application context is kept and later
         * contexts are ignored.
         */
        fun get(context: Context): IconLoader = instance ?: synchronized(this) {
            instance ?: IconLoader(context.applicationContext).also { instance = it }
        }
    }
}
