package eu.elderex.launcher.ui.launcher.apps

import android.content.Context
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Local, on-device launch-frequency tracking for the "Toegevoegde apps" strip.
 *
 * Every app launch is recorded. Instead of a plain cumulative count — which would lock popular
 * apps at the top of the strip forever — scores decay over time (two-day half-life) and the strip
 * is ordered newest-first *among the top-N most-used recently*: a freshly launched app promotes
 * immediately, and everything naturally fades out again when it isn't used. Nothing leaves the
 * device.
 */
object AppUsage {

    private const val PREFS = "ncsk_usage"
    private const val MAX_KEYS = 150
    private const val DAY_MS = 8.64E7

    private val _revision = MutableStateFlow(0)

    /** Bumps after every recorded launch so the strip can be re-ranked. */
    val revision: StateFlow<Int> = _revision

    /** Stored value is `"<decayed count>;<epoch ms of last update>"`. */
    fun read(raw: String?): Pair<Double, Long> {
        if (raw.isNullOrBlank()) return 0.0 to 0L
        val parts = raw.split(';')
        val count = parts.getOrNull(0)?.toDoubleOrNull() ?: 0.0
        val time = parts.getOrNull(1)?.toLongOrNull() ?: 0L
        return count to time
    }

    /** Current score of [count] as of [now], decayed since its [time]. */
    fun decayed(count: Double, time: Long, now: Long): Double {
        if (count <= 0.0 || time <= 0L) return 0.0
        // A clock set backwards gives age zero, so a score never grows by itself.
        val ageMs = (now - time).coerceAtLeast(0L)
        // Two-day half-life: a count of 4.0 is worth 2.0 after 48 hours and 1.0 after 96 hours.
        return count * Math.pow(0.5, ageMs / DAY_MS / 2.0)
    }

    fun record(context: Context, packageName: String) {
        if (packageName.isBlank()) return
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val (previous, previousTime) = read(prefs.getString(packageName, null))
        val updated = decayed(previous, previousTime, now) + 1.0
        val all = prefs.all
        val editor = prefs.edit()
        // Locale.US keeps '.' as the decimal separator so read() can parse it back; a comma would
        // read as 0.0.
        editor.putString(packageName, String.format(Locale.US, "%.4f", updated) + ";" + now)
        // The size comes from the snapshot taken before this put.
        if (all.size > MAX_KEYS) {
            // Drop the oldest, least-used entries beyond the cap. The app just launched is never
            // one of them: a remove would undo its put.
            all.filterKeys { it != packageName }.map { (key, stored) ->
                val (count, time) = read(stored as? String)
                Triple(key, count, time)
            }.sortedWith(compareBy({ it.third }, { it.second }))
                .take(all.size - MAX_KEYS)
                .forEach { editor.remove(it.first) }
        }
        editor.apply()
        // Bumped only after apply(), so re-ranking sees the new value.
        _revision.value = _revision.value + 1
    }

    /**
     * The [limit] most-used apps (by decayed score) among the recently used, ordered newest
     * launch first. Apps never launched are excluded.
     */
    fun ranked(context: Context, apps: List<AppEntry>, limit: Int): List<AppEntry> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        return apps
            .mapNotNull { app ->
                val (count, time) = read(prefs.getString(app.packageName, null))
                if (count <= 0.0) null else Triple(app, decayed(count, time, now), time)
            }
            .sortedWith(compareByDescending<Triple<AppEntry, Double, Long>> { it.second }.thenByDescending { it.third })
            .take(limit)
            .sortedWith(compareByDescending<Triple<AppEntry, Double, Long>> { it.third }.thenByDescending { it.second })
            .map { it.first }
    }
}
