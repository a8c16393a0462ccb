package eu.elderex.launcher.platform

import android.content.BroadcastReceiver
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.collection.LruCache
import eu.elderex.launcher.ui.icon.IconLoader
import eu.elderex.launcher.ui.launcher.apps.AppEntry
import eu.elderex.launcher.ui.launcher.apps.AppRegistry
import eu.elderex.launcher.ui.launcher.apps.CustomizationRevision
import java.io.BufferedOutputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.koin.core.component.KoinComponent

/**
 * Shares the launcher's final (custom) icons and labels with other apps:
 *
 *   content://<authority>/<any>?package=<pkg>&size=144  →  PNG file descriptor
 *   content://<authority>/label?package=<pkg>            →  the custom title, as text
 *   content://<authority>/revision                       →  a counter that changes whenever
 *                                                           customizations change
 *   content://<authority>/custom?size=144                →  a ZIP of all custom icons plus
 *                                                           a `labels.tsv` of custom titles
 *
 * The icons served are the resolved, shaped bitmaps produced by the same [IconLoader] the UI
 * uses.
 *
 * Read-only from an external app's point of view (insert/update/delete are unsupported).
 */
class LauncherIconProvider : ContentProvider(), KoinComponent {

    // In-memory bitmap cache; cleared on package changes and when customizations change.
    private val cache = LruCache<String, Bitmap>(96)
    /**
     * Starting at -1 makes the first check differ from any revision that isn't -1 itself, so the
     * first icon or label request clears both caches.
     */
    @Volatile private var cachedRevision = -1L

    override fun onCreate(): Boolean {
        val ctx = context ?: return true
        // A content provider can be created before the rest of the app, so initialise the
        // registry and revision here.
        AppRegistry.init(ctx)
        CustomizationRevision.init(ctx)

        // Any package install, removal, change or replacement drops the in-memory cache.
        runCatching {
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_PACKAGE_ADDED)
                addAction(Intent.ACTION_PACKAGE_REMOVED)
                addAction(Intent.ACTION_PACKAGE_CHANGED)
                addAction(Intent.ACTION_PACKAGE_REPLACED)
                addDataScheme("package")
            }
            ctx.registerReceiver(object : BroadcastReceiver() {
                override fun onReceive(c: Context, intent: Intent) {
                    // Only the in-memory map is cleared here; PNG files from iconCacheFile stay
                    // until the revision changes.
                    cache.evictAll()   // forces every icon/label to re-resolve now
                }
            }, filter)
        }
        return true
    }

    // If anything was (re)applied since we last served, drop our in-memory bitmaps and the
    // on-disk icon cache.
    fun invalidateIfCustomizationsChanged() {
        val current = CustomizationRevision.value
        if (current == cachedRevision) return
        cachedRevision = current
        cache.evictAll()
        context?.let { CustomizationRevision.clearIconCache(it) }
    }

    override fun getType(uri: Uri): String = when (uri.pathSegments.firstOrNull()) {
        "label", "revision" -> "text/plain"
        "custom" -> "application/zip"
        else -> "image/png"
    }

    // Read-only: writes from outside are refused.
    override fun insert(uri: Uri, values: ContentValues?): Uri? =
        throw UnsupportedOperationException("read-only")
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("read-only")
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("read-only")
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null

    @Throws(FileNotFoundException::class)
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        // `revision` — the customization counter as text. It does not touch the icon caches.
        if (uri.pathSegments.firstOrNull() == "revision") {
            // Answered before the context check and without invalidating, so reading the counter
            // never clears caches.
            return streamText(CustomizationRevision.value.toString())
        }
        // `custom` — a ZIP of every custom icon (rendered through the UI's loader) plus a
        // `labels.tsv` of the saved titles, streamed so a big set never sits fully in memory.
        if (uri.pathSegments.firstOrNull() == "custom") {
            // A missing or non-numeric size becomes 144, and the value is clamped to 48..512, e.g.
            // size=1000 gives 512.
            val size = (uri.getQueryParameter("size")?.toIntOrNull() ?: 144).coerceIn(48, 512)
            return streamBytes { out -> writeCustomizationBundle(out, size) }
        }

        val ctx = context ?: return null
        val pkg = uri.getQueryParameter("package") ?: return null
        val size = (uri.getQueryParameter("size")?.toIntOrNull() ?: 144).coerceIn(48, 512)

        // Runs before both the label and icon paths, so neither serves an icon cached under an
        // older revision.
        invalidateIfCustomizationsChanged()

        // `label` serves the launcher's custom title as plain text through a pipe.
        if (uri.pathSegments.firstOrNull() == "label") {
            // With no matching app or no saved title, no descriptor is returned.
            val title = runBlocking { customLabel(pkg) } ?: return null
            return streamText(title)
        }

        // Serve the cached PNG if present; otherwise render the resolved icon now and cache it.
        val file = CustomizationRevision.iconCacheFile(ctx, pkg, size)
        if (!file.exists()) {
            val bmp = runBlocking { renderIcon(pkg, size) } ?: return null
            // A failed write is ignored; the existence check below then decides whether anything
            // is served.
            runCatching {
                file.outputStream().use { out ->
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
                }
            }
        }
        if (!file.exists()) return null
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    // Streams a small UTF-8 text blob through a pipe (file descriptors are the only thing a
    // provider can hand back over Binder).
    fun streamText(text: String): ParcelFileDescriptor {
        val bytes = text.toByteArray(Charsets.UTF_8)
        return streamBytes { out -> out.write(bytes) }
    }

    // Generic streamer: a background thread writes through the pipe's write end while the caller
    // can already read the other end, so large output never has to be held in memory at once.
    fun streamBytes(write: (OutputStream) -> Unit): ParcelFileDescriptor {
        val pipe = ParcelFileDescriptor.createPipe()
        Thread {
            runCatching {
                FileOutputStream(pipe[1].fileDescriptor).use { out ->
                    val buffered = BufferedOutputStream(out)
                    write(buffered)
                    // The use block closes only the underlying stream, so buffered bytes would be
                    // lost without this flush.
                    buffered.flush()
                }
            }
            // Closing the write end gives the reader end-of-file; it runs even when the writer
            // threw.
            runCatching { pipe[1].close() }
        }.start()
        // The caller owns the read end; the write end stays with the thread.
        return pipe[0]
    }

    // Writes a ZIP of every app's rendered custom icon plus a `labels.tsv` of custom titles
    // into [out].
    fun writeCustomizationBundle(out: OutputStream, size: Int) {
        // This blocks the pipe's writer thread, not the caller of openFile.
        runBlocking {
            val apps = primaryUserApps()
            val labels = StringBuilder()
            // Titles are collected during the loop, so labels.tsv is always written after all
            // icons, as package<TAB>title lines.
            ZipOutputStream(out).use { zip ->
                for (app in apps) {
                    val label = app.labelOverride
                    if (label != null) labels.append(app.packageName).append('\t').append(label).append('\n')
                    // Only apps with a non-null icon get an icons/<package>.png entry.
                    if (app.icon != null) {
                        // With no context the bundle ends here: the ZIP is closed without
                        // labels.tsv.
                        val png = IconLoader.get(context ?: return@runBlocking).loadBitmap(app, size)
                        if (png != null) {
                            zip.putNextEntry(ZipEntry("icons/${app.packageName}.png"))
                            png.compress(Bitmap.CompressFormat.PNG, 100, zip)
                            zip.closeEntry()
                        }
                    }
                }
                zip.putNextEntry(ZipEntry("labels.tsv"))
                zip.write(labels.toString().toByteArray(Charsets.UTF_8))
                zip.closeEntry()
            }
        }
    }

    // Apps of the registry snapshot that have a negative user serial.
    suspend fun primaryUserApps(): List<AppEntry> =
        AppRegistry.source().snapshot().filter { it.userSerial < 0L }

    suspend fun findApp(packageName: String): AppEntry? =
        primaryUserApps().firstOrNull { it.packageName == packageName }

    suspend fun customLabel(packageName: String): String? {
        val app = findApp(packageName) ?: return null
        return AppRegistry.overrides().label(app.key)
    }

    // Renders the resolved (shaped/themed) bitmap via the exact loader the launcher UI uses.
    suspend fun renderIcon(packageName: String, size: Int): Bitmap? {
        val app = findApp(packageName) ?: return null
        val ctx = context ?: return null
        return IconLoader.get(ctx).loadBitmap(app, size)
    }

    companion object
}
