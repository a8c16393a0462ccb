package eu.elderex.launcher.platform

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import eu.elderex.launcher.ui.launcher.surface.home.WeatherSource
import eu.elderex.launcher.ui.settings.SettingsStore
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.InputStreamReader
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Receives weather broadcasts, either gzipped or plain JSON, and hands them to **WeatherSource**
 * when the selected weather provider is Breezy Weather.
 */
class WeatherReceiver: BroadcastReceiver(), KoinComponent {
    val settings: SettingsStore by inject()
    /**
     * SupervisorJob keeps one failed broadcast from cancelling the scope for later ones. IO covers
     * the decompression and the settings read.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    override fun onReceive(context: Context, intent: Intent) {
        val gzipped = intent.getByteArrayExtra(EXTRA_GZIP)
        val plain = intent.getStringExtra(EXTRA_JSON)
        if (gzipped == null && plain == null) {
            Log.w(TAG, "weather broadcast without data")
            return
        }

        // goAsync lets the coroutine outlive onReceive. The result must be finished exactly once,
        // and the finally below does that on every path.
        val pending = goAsync()
        scope.launch {
            try {
                // The gzip extra wins. If it fails to unzip, the plain extra is used instead, so
                // json is null only when neither gives text.
                val json = gzipped?.let(::unzip) ?: plain
                if (json == null) {
                    Log.w(TAG, "weather broadcast would not unzip")
                    return@launch
                }
                // Only keep it if we are the ones asked to display it.
                val current = settings.data.first()
                if (
                    current.weatherProvider == "breezy"
                    && !WeatherSource.storeBreezy(context, json)
                ) Log.w(TAG, "weather broadcast made no sense")
            } finally {
                // The broadcast stays pending until handled, whatever the outcome.
                pending.finish()
            }
        }
    }

    fun unzip(bytes: ByteArray): String? = try {
        GZIPInputStream(bytes.inputStream()).bufferedReader().use { reader ->
            buildString {
                val buf = CharArray(32 * 1024)
                // The cap is checked only before each read, so the text can run up to one buffer
                // (32768 chars) past 2097152. The rest is dropped and the truncated text is
                // returned.
                while (length < MAX_PLAINTEXT) {
                    val read = reader.read(buf)
                    // read returns -1 at end of stream.
                    if (read <= 0) break
                    append(buf, 0, read)
                }
            }
        }
    } catch (e: Exception) {
        // Any failure, such as data that is not gzip or is corrupt, yields null so the caller can
        // fall back.
        Log.w(TAG, "weather broadcast would not unzip", e)
        null
    }

    companion object {
        private const val TAG = "NCSK"

        /* Intent extras the weather broadcast carries its data in. */
        private const val EXTRA_GZIP = "WeatherGz"
        private const val EXTRA_JSON = "WeatherJson"

        /* Upper bound on the decompressed text, in chars. */
        private const val MAX_PLAINTEXT = 2 * 1024 * 1024
    }
}
