/*
 * Writes and reads the launcher's backup archive. create stages the settings, the optional
 * app-overrides file and a JSON meta entry in a cache folder, then zips that folder's files flat
 * into the Uri. readMeta scans an archive only for its meta entry, and checkCompatibility passes
 * the entry's format string to BackupFormat. restore unzips into a separate cache folder, hands
 * the folder to SettingsStore.restore and replaces the AppRegistry overrides. All file and stream
 * work runs on Dispatchers.IO.
 */
package eu.elderex.launcher.backup

import android.content.Context
import android.net.Uri
import android.os.Build
import eu.elderex.launcher.ui.launcher.apps.AppRegistry
import eu.elderex.launcher.ui.settings.SettingsStore
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class Backup(private val context: Context, private val settings: SettingsStore) {

    companion object {}

    suspend fun create(uri: Uri) = withContext(Dispatchers.IO) {
        // The staging folder is wiped first so files from an earlier run never end up in the
        // archive.
        val temp = File(context.cacheDir, "ncsk-backup").apply { deleteRecursively(); mkdirs() }
        settings.backup(temp)
        // The overrides file is optional; without it the archive has no overrides.json, and
        // restore then skips that step.
        overridesFile().takeIf { it.exists() }?.copyTo(File(temp, "overrides.json"), overwrite = true)
        File(temp, "meta").writeText(meta().toString())
        // If the provider returns no stream, the function returns without writing, and the staging
        // folder stays in the cache until the next create wipes it.
        val out = context.contentResolver.openOutputStream(uri) ?: return@withContext
        out.use { zip(temp, it) }
        temp.deleteRecursively()
    }

    /**
     * Returns null when the stream cannot be opened, when no entry is named "meta", or when that
     * entry's JSON cannot be parsed.
     */
    suspend fun readMeta(uri: Uri): BackupMeta? = withContext(Dispatchers.IO) {
        val input = context.contentResolver.openInputStream(uri) ?: return@withContext null
        input.use { stream ->
            val zin = ZipInputStream(stream)
            var entry = zin.nextEntry
            while (entry != null) {
                // The inner readMeta reads only the current entry, because ZipInputStream reports
                // end of stream at the entry's end.
                if (entry.name == "meta") return@withContext readMeta(zin)
                zin.closeEntry()
                entry = zin.nextEntry
            }
            null
        }
    }

    fun checkCompatibility(meta: BackupMeta): BackupCompatibility = BackupFormat.compatibility(meta.format)

    /**
     * Settings are restored before the overrides, and replaceFrom receives the raw JSON text of
     * overrides.json.
     */
    suspend fun restore(uri: Uri) = withContext(Dispatchers.IO) {
        val input = context.contentResolver.openInputStream(uri) ?: return@withContext
        val temp = File(context.cacheDir, "ncsk-restore").apply { deleteRecursively(); mkdirs() }
        input.use { unzip(it, temp) }
        settings.restore(temp)
        val overrides = File(temp, "overrides.json")
        if (overrides.exists()) AppRegistry.overrides().replaceFrom(overrides.readText())
        temp.deleteRecursively()
    }

    /**
     * The format "1.0" is the one BackupFormat rates as Compatible.
     */
    private fun meta(): JSONObject {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        return JSONObject()
            .put("device", Build.MODEL)
            .put("timestamp", System.currentTimeMillis())
            .put("format", "1.0")
            .put("versionName", info.versionName ?: "")
    }

    /**
     * optString and optLong return "" and 0 for missing keys, so a meta entry lacking fields still
     * yields a BackupMeta; only unparseable JSON gives null.
     */
    private fun readMeta(input: InputStream): BackupMeta? = runCatching {
        val json = JSONObject(input.bufferedReader().readText())
        BackupMeta(
            device = json.optString("device"),
            timestamp = json.optLong("timestamp"),
            appVersion = json.optString("versionName"),
            format = json.optString("format"),
        )
    }.getOrNull()

    private fun overridesFile(): File = File(context.filesDir, "ncsk/app-overrides.json")

    /**
     * Entries are named by file name alone, so only the folder's direct children are stored, with
     * no subpaths.
     */
    private fun zip(dir: File, output: OutputStream) {
        ZipOutputStream(output).use { zout ->
            dir.listFiles()?.forEach { file ->
                zout.putNextEntry(ZipEntry(file.name))
                file.inputStream().use { it.copyTo(zout) }
                zout.closeEntry()
            }
        }
    }

    private fun unzip(input: InputStream, dir: File) {
        val zin = ZipInputStream(input)
        // The 8 MiB cap applies to the total extracted bytes across all entries, not to each
        // entry.
        val maxTotalBytes = 8L * 1024 * 1024
        var totalBytes = 0L
        var entry = zin.nextEntry
        while (entry != null) {
            val name = entry.name
            // Skip entries that could escape the target directory
            if (name.contains("..") || name.startsWith("/") || name.startsWith("\\")) {
                zin.closeEntry()
                entry = zin.nextEntry
                continue
            }
            val file = File(dir, name)
            // Directory entries are skipped; folders are created from file paths through
            // parentFile.mkdirs instead.
            if (name.endsWith("/")) {
                zin.closeEntry()
                entry = zin.nextEntry
                continue
            }
            file.parentFile?.mkdirs()
            var bytesRead = 0L
            // If the file cannot be opened, output is null and nothing is read, so bytesRead stays
            // 0 and the entry is dropped below.
            val output = runCatching { FileOutputStream(file) }.getOrNull()
            output?.use { out ->
                val buf = ByteArray(8192)
                var n: Int
                while (zin.read(buf).also { n = it } > 0) {
                    bytesRead += n
                    // The check runs before the write, so the chunk that crosses the cap is not
                    // written; for example, with 8,388,000 bytes already counted, an 8192-byte
                    // read passes 8,388,608 and is discarded.
                    if (totalBytes + bytesRead > maxTotalBytes) break
                    out.write(buf, 0, n)
                }
            }
            totalBytes += bytesRead
            // A file cut short by the cap is deleted, and so is any entry that produced no bytes.
            if (totalBytes > maxTotalBytes || bytesRead == 0L) file.delete()
            // Once the cap is passed, the remaining entries are not extracted.
            if (totalBytes > maxTotalBytes) break
            zin.closeEntry()
            entry = zin.nextEntry
        }
    }
}
