/*
 * Keeps a CalDavCachePayload as JSON in one file under the app's files directory, doing all disk
 * work on the IO dispatcher. Read, write and clear share one mutex, so calls on the same instance
 * never overlap on the file.
 */
package eu.elderex.launcher.ui.launcher.calendar

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

class CalDavCache(private val context: Context) {
    private val mutex = Mutex()
    private val file = File(context.filesDir, "caldav_cache.json")
    /**
     * Unknown keys in the stored JSON are skipped instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    // A missing or unreadable cache file yields an empty payload.
    suspend fun read(): CalDavCachePayload = withContext(Dispatchers.IO) {
        mutex.withLock {
            if (!file.exists()) return@withContext CalDavCachePayload()
            runCatching {
                json.decodeFromString(CalDavCachePayload.serializer(), file.readText())
            }.getOrElse { CalDavCachePayload() }
        }
    }

    /**
     * Encoding or disk errors come back as a failed Result rather than being thrown.
     */
    suspend fun write(payload: CalDavCachePayload): Result<Unit> = withContext(Dispatchers.IO) {
        mutex.withLock {
            runCatching {
                val text = json.encodeToString(CalDavCachePayload.serializer(), payload)
                file.writeText(text)
            }
        }
    }

    suspend fun clear(): Result<Boolean> = withContext(Dispatchers.IO) {
        mutex.withLock {
            // Succeeds with false when no file existed to delete.
            runCatching { file.delete() }
        }
    }
}
