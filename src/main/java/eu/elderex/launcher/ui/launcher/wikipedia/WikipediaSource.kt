package eu.elderex.launcher.ui.launcher.wikipedia

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The Wikipedia article whose title is the query, from Wikipedia's REST summary endpoint. */
object WikipediaSource {

    /** The summary endpoint; the system property points runs and tests at another server. */
    private const val SOURCE = "https://en.wikipedia.org/api/rest_v1/page/summary/"
    private const val SOURCE_PROPERTY = "ncsk.wikipedia.url"

    /** The article titled [query] with its summary, or null when there is none or it can't be had. */
    suspend fun search(query: String): Wikipedia? = withContext(Dispatchers.IO) {
        val title = query.trim().replace(' ', '_')
        if (title.isEmpty()) return@withContext null
        val base = System.getProperty(SOURCE_PROPERTY) ?: SOURCE
        val connection = try {
            (URL(base + URLEncoder.encode(title, "UTF-8").replace("+", "%20")).openConnection() as HttpURLConnection).apply {
                connectTimeout = 3_000
                readTimeout = 5_000
                setRequestProperty("User-Agent", "NCSK Launcher")
            }
        } catch (e: Exception) {
            return@withContext null
        }
        try {
            // A missing article answers 404.
            if (connection.responseCode !in 200..299) return@withContext null
            val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            Wikipedia(
                title = json.getString("title"),
                summary = json.optString("extract"),
                url = json.getJSONObject("content_urls").getJSONObject("desktop").getString("page"),
            )
        } catch (e: Exception) {
            Log.w("NCSK", "no Wikipedia article for $query", e)
            null
        } finally {
            connection.disconnect()
        }
    }
}
