package eu.elderex.launcher.ui.launcher.units

import android.content.Context
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Exchange rates against EUR, fetched from a public rate source and cached on disk for a day.
 * When no fresh rates can be had, the last cached ones are used.
 */
object Currencies {

    /** The rates and the time they were fetched. */
    data class Cached(val fetched: Long, val rates: Map<String, Double>)

    /**
     * The rates, every value the number of units of that currency for one euro.
     * Null when nothing is cached and no fresh rates could be fetched.
     */
    suspend fun rates(context: Context): Map<String, Double>? = withContext(Dispatchers.IO) {
        val file = File(context.filesDir, "ncsk/currency-rates.json")
        val cached = read(file)
        /**
         * Younger than one day counts as fresh; a clock set backwards gives a negative age, which
         * also counts.
         */
        if (cached != null && System.currentTimeMillis() - cached.fetched < ONE_DAY) {
            return@withContext cached.rates
        }

        val fresh = fetch()
        if (fresh == null) {
            // Stale rates beat none; null only when nothing was ever cached.
            cached?.rates
        } else {
            write(file, fresh)
            fresh.rates
        }
    }

    fun read(file: File): Cached? = try {
        if (!file.exists()) null else {
            val json = JSONObject(file.readText())
            val rates = json.getJSONObject("rates")
            Cached(
                fetched = json.getLong("fetched"),
                rates = rates.keys().asSequence().associateWith { rates.getDouble(it) },
            )
        }
    } catch (e: Exception) {
        // A missing, corrupt or incomplete file reads as no cache, so a new fetch follows.
        null
    }

    fun write(file: File, cached: Cached) {
        try {
            file.parentFile?.mkdirs()
            val rates = JSONObject()
            cached.rates.forEach { (code, rate) -> rates.put(code, rate) }
            val json = JSONObject().put("fetched", cached.fetched).put("rates", rates)

            // Written next to it and then moved into place: never a half-finished document for the
            // next read.
            val partial = File(file.parentFile, "${file.name}.tmp")
            partial.writeText(json.toString())
            partial.renameTo(file)
        } catch (e: Exception) {
            Log.w("NCSK", "could not store the rates", e)
        }
    }

    /** A fresh set of rates, with short timeouts. */
    fun fetch(): Cached? {
        val connection = try {
            (URL("${System.getProperty(SOURCE_PROPERTY) ?: SOURCE}?base=EUR").openConnection() as HttpURLConnection).apply {
                connectTimeout = 3_000
                readTimeout = 5_000
                setRequestProperty("User-Agent", "NCSK Launcher")
            }
        } catch (e: Exception) {
            // Nothing opened yet, so there is nothing to disconnect.
            return null
        }

        return try {
            // Returning here still runs the finally block, so the connection is closed; non-2xx
            // answers are not logged.
            if (connection.responseCode !in 200..299) return null

            val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            val rates = json.getJSONObject("rates")
            // The fetch time is the device clock, which the one-day age check compares against.
            Cached(
                fetched = System.currentTimeMillis(),
                rates = rates.keys().asSequence().associateWith { rates.getDouble(it) },
            )
        } catch (e: Exception) {
            Log.w("NCSK", "no fresh exchange rates", e)
            null
        } finally {
            connection.disconnect()
        }
    }

    private const val SOURCE = "https://api.frankfurter.dev/v1/latest"

    /** Points runs and tests at another rate server. */
    private const val SOURCE_PROPERTY = "ncsk.currencies.url"

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, kept as a Long.
     */
    private const val ONE_DAY = 24 * 60 * 60 * 1000L
}
