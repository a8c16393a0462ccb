/*
 * Loads weather for the home surface, either from a BreezyWeather report pushed in through
 * storeBreezy or from the Open-Meteo forecast API, and turns both JSON shapes into the same
 * Weather model. load picks the source by provider name. The Breezy path runs loadBreezy and then
 * enrichWithRain, which fills missing rain chances from the Open-Meteo cache, and it falls back to
 * loadOpenMeteo when no report is stored. Both sources use files under filesDir/ncsk, written by
 * write as a JSON object that holds the store time and the raw body, and read back by read. pushes
 * is the only shared mutable state: it counts accepted reports so that collectors can reload.
 */
package eu.elderex.launcher.ui.launcher.surface.home

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedReader
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.LocalTime
import java.time.ZoneId
import java.util.Calendar
import java.util.TimeZone

/**
 * Weather data from two sources: the stored BreezyWeather report and Open-Meteo,
 * both with a file cache.
 */
object WeatherSource {
    /** Grows by one with each accepted and stored BreezyWeather report. */
    val pushes = MutableStateFlow(0)
    /** The device's time zone, for the Open-Meteo request. */
    val zone: String = TimeZone.getDefault().id

    fun pushed() {
        // Each accepted report gives a new value, so collectors of pushes get an emission even
        // when the new report body is identical to the previous one.
        pushes.value += 1
    }

    /**
     * For the "openmeteo" provider, Open-Meteo's data; otherwise the stored BreezyWeather report
     * completed with rain chances, or Open-Meteo's data when there is none.
     */
    suspend fun load(context: Context, provider: String): Weather? = withContext(Dispatchers.IO) {
        // Any provider other than openmeteo with no stored or parseable report yields the
        // Open-Meteo result. A parsed report is always passed through enrichment. It runs on the
        // IO dispatcher because every branch may read files or block on the network.
        if (provider == "openmeteo") loadOpenMeteo(context) else loadBreezy(context)?.let { enrichWithRain(context, it) } ?: loadOpenMeteo(context)
    }

    /**
     * Fills the report's missing or zero rain chances with Open-Meteo's hourly, daily and current rain
     * chances; everything else stays unchanged.
     */
    fun enrichWithRain(context: Context, breezy: Weather): Weather {
        // A report without coordinates uses the same fixed point as the fallback in
        // lastKnownPlace. If Open-Meteo yields nothing at all, the report is returned unchanged.
        val om = fetchOpenMeteoCached(context, breezy.latitude ?: 47.4979, breezy.longitude ?: 19.0402) ?: return breezy
        // Keys are whole epoch hours: a timestamp of 7_205_000 ms maps to 2, so hours from the two
        // sources match even when their minutes or seconds differ. With duplicate keys,
        // associateBy keeps the last entry.
        val rainByHour = om.hours.associateBy { h: WeatherHour -> h.timestamp / 3_600_000L }
        // Daily rows are matched by local midnight, so the two sources agree on the day even if
        // one stamps it at midnight and the other later in the day.
        val rainByDay = om.days.associateBy { d: WeatherDay -> startOfDay(d.timestamp) }
        // A chance of 0 counts as missing, the same rule used for hours and days below, so a
        // reported 0 percent can be replaced by the Open-Meteo value.
        fun breezyChance(): Boolean = breezy.now.rainChance != null && breezy.now.rainChance != 0

        // The result keeps the report's temperatures, conditions and coordinates, and only
        // rainChance may change. An entry with no Open-Meteo match keeps its own null or 0.
        return Weather(
            now = if (breezyChance())
                breezy.now
            else if (om.now.rainChance != null) breezy.now.copy(rainChance = om.now.rainChance) else breezy.now,
            hours = breezy.hours.map { h -> if (h.rainChance != null && h.rainChance != 0) h else h.copy(rainChance = rainByHour[h.timestamp / 3_600_000L]?.rainChance ?: h.rainChance) },
            days = breezy.days.map { d -> if (d.rainChance != null && d.rainChance != 0) d else d.copy(rainChance = rainByDay[startOfDay(d.timestamp)]?.rainChance ?: d.rainChance) },
            latitude = breezy.latitude,
            longitude = breezy.longitude
        )
    }

    /** The start of the local day; the key for matching daily rain data. */
    fun startOfDay(millis: Long): Long = Calendar.getInstance().apply { timeInMillis = millis; set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis

    /** Uses a cache younger than half an hour that also holds rain chances; otherwise fetches again. */
    fun fetchOpenMeteoCached(context: Context, latitude: Double, longitude: Double): Weather? {
        // There is one cache entry whatever the coordinates, so an entry written for one place is
        // also returned for another within the half hour.
        val file = File(context.filesDir, "ncsk/weather-openmeteo.json")
        val cached = read(file)
        // Thirty minutes is 1_800_000 ms, so an entry fetched at 12:00 is reused until just before
        // 12:30.
        if (cached != null && System.currentTimeMillis() - cached.fetched < 30 * 60_000L) {
            // A fresh entry that parses but has no rain chance, either now or in any hour, is
            // passed over, so a network fetch is made to get rain data.
            parseOpenMeteo(cached.body)?.takeIf { it.now.rainChance != null || it.hours.any { h: WeatherHour -> h.rainChance != null } }?.let { return it }
        }
        // Reached when the cache is missing, stale or unparseable, or when it lacks rain chances.
        val fresh = fetch(latitude, longitude)
        if (fresh != null) {
            // The raw body is stored even if parseOpenMeteo then returns null for it.
            write(file, fresh)
            return parseOpenMeteo(fresh)
        }
        // When the network fails, a stale entry is still used, whatever its age.
        return cached?.let { parseOpenMeteo(it.body) }
    }

    /** The most recently stored BreezyWeather report. */
    fun loadBreezy(context: Context): Weather? {
        // The stored report is never checked for age; it stays in use until storeBreezy replaces
        // it.
        val cached = read(File(context.filesDir, "ncsk/weather-breezy.json")) ?: return null
        // The device clock is passed as supplied, so the current hour and day or night are judged
        // from the present moment rather than from the report's own timestamp.
        return parseBreezy(cached.body, System.currentTimeMillis())
    }

    /** Open-Meteo forecast for the last known location. */
    fun loadOpenMeteo(context: Context): Weather? {
        // The coordinates come from the device location, not from a stored report.
        val (lat, lng) = lastKnownPlace(context)
        return fetchOpenMeteoCached(context, lat, lng)
    }

    /**
     * Stores a valid report and signals on [pushes].
     *
     * @return whether the report was valid
     */
    fun storeBreezy(context: Context, body: String): Boolean {
        // Parsing here only validates the body; the raw text is stored and parsed again on each
        // loadBreezy. A report that yields no current temperature is rejected.
        if (parseBreezy(body) == null) return false
        // This overwrites the previous report. write adds a store time, which loadBreezy does not
        // look at.
        write(File(context.filesDir, "ncsk/weather-breezy.json"), body)
        // The signal comes after the write call, so a reload triggered by pushes reads the new
        // file, unless the write failed; write only logs that.
        pushed()
        return true
    }

    /** The freshest last known location among the location providers; Budapest without permission or data. */
    fun lastKnownPlace(context: Context): Pair<Double, Double> {
        val fallback = 47.4979 to 19.0402
        // Only the coarse permission is checked, and without it no provider is queried.
        if (androidx.core.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION)
            != android.content.pm.PackageManager.PERMISSION_GRANTED) return fallback
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? android.location.LocationManager ?: return fallback
        // Each provider is asked on its own, and an exception from one only drops that provider.
        // The location with the newest time wins, whatever its accuracy.
        val best = listOf(android.location.LocationManager.GPS_PROVIDER, android.location.LocationManager.NETWORK_PROVIDER, android.location.LocationManager.PASSIVE_PROVIDER)
            .mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time }
        return best?.let { it.latitude to it.longitude } ?: fallback
    }

    /** Open-Meteo's raw response; null on an error or a non-2xx response. */
    fun fetch(latitude: Double, longitude: Double): String? {
        // Asks for current, hourly and seven daily values, with times in unixtime for the device
        // zone and wind in metres per second, so parseOpenMeteo converts no units. The system
        // property openmeteo.url points it at another server (a stand-in) instead.
        val url = System.getProperty("openmeteo.url", "https://api.open-meteo.com/v1/forecast") + "?latitude=$latitude&longitude=$longitude" +
                "&current=temperature_2m,relative_humidity_2m,precipitation_probability,weather_code,wind_speed_10m,is_day" +
                "&hourly=temperature_2m,weather_code,is_day,precipitation_probability" +
                "&daily=weather_code,temperature_2m_max,temperature_2m_min,precipitation_probability_max" +
                "&wind_speed_unit=ms&timezone=${URLEncoder.encode(zone, "UTF-8")}&timeformat=unixtime&forecast_days=7"
        // Only opening the connection is guarded here; the connection is actually made when
        // responseCode is read below.
        val connection = try {
            (URL(url).openConnection() as HttpURLConnection).apply {
                // These limits bound how long the IO thread blocks: at most 3 s to connect and 5 s
                // of waiting on a read.
                connectTimeout = 3000
                readTimeout = 5000
                setRequestProperty("User-Agent", "NCSK Launcher")
            }
        } catch (_: Exception) {
            return null
        }
        return try {
            // A non-2xx answer returns null without reading the body. Any exception is logged and
            // also gives null, and disconnect runs on every path.
            if (connection.responseCode !in 200..299) null
            else connection.inputStream.bufferedReader().use(BufferedReader::readText)
        } catch (e: Exception) {
            Log.w("NCSK", "no weather", e)
            null
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Needs a current object with a numeric temperature_2m, or the whole body is rejected. Hourly
     * and daily rows are optional and may come out empty.
     */
    internal fun parseOpenMeteo(body: String): Weather? {
        val root = try { JSONObject(body) } catch (_: Exception) { return null }
        val current = root.optJSONObject("current") ?: return null
        val temp = current.optDouble("temperature_2m", Double.NaN).takeIf { !it.isNaN() } ?: return null
        val now = WeatherNow(
            temperature = temp,
            condition = condition(current.optInt("weather_code", -1)),
            windSpeed = current.optDouble("wind_speed_10m").takeIf { !it.isNaN() },
            humidity = current.optDouble("relative_humidity_2m").takeIf { !it.isNaN() },
            rainChance = current.optInt("precipitation_probability", -1).takeIf { it >= 0 },
            isNight = current.optInt("is_day", 1) == 0,
            providerUrl = "https://open-meteo.com/"
        )
        // Hourly rows need the time, temperature and code arrays; the is_day and precipitation
        // arrays are optional.
        val hourly = root.optJSONObject("hourly")
        val times = hourly?.optJSONArray("time")
        val temps = hourly?.optJSONArray("temperature_2m")
        val codes = hourly?.optJSONArray("weather_code")
        // isDay holds the is_day values. An hour counts as night only when this array is
        // present and its value is 0.
        val isDay = hourly?.optJSONArray("is_day")
        val rains = hourly?.optJSONArray("precipitation_probability")
        val hours = buildList {
            if (times != null && temps != null && codes != null) {
                // Looping to the shortest required array keeps a ragged response in bounds. Rows
                // without a positive time are dropped, and seconds become milliseconds:
                // 1_700_000_000 turns into 1_700_000_000_000. A missing temperature becomes 0.0.
                for (i in 0 until minOf(times.length(), temps.length(), codes.length())) {
                    val timestamp = times.optLong(i, -1).takeIf { it > 0 }?.times(1000) ?: continue
                    add(WeatherHour(
                        timestamp,
                        temps.optDouble(i, 0.0),
                        condition(codes.optInt(i, -1)),
                        isDay != null && isDay.optInt(i, 1) == 0,
                        rains?.optInt(i, -1)?.takeIf { it >= 0 }
                    ))
                }
            }
        }
        val daysObj = root.optJSONObject("daily")
        val dayTimes = daysObj?.optJSONArray("time")
        val dayMax = daysObj?.optJSONArray("temperature_2m_max")
        val dayMin = daysObj?.optJSONArray("temperature_2m_min")
        val dayCodes = daysObj?.optJSONArray("weather_code")
        val dayRains = daysObj?.optJSONArray("precipitation_probability_max")
        val days = buildList {
            // Daily rows likewise need time, max and min. A missing code gives Unknown, and a
            // missing precipitation maximum gives null.
            if (dayTimes != null && dayMax != null && dayMin != null) {
                for (i in 0 until minOf(dayTimes.length(), dayMax.length(), dayMin.length())) {
                    val timestamp = dayTimes.optLong(i, -1).takeIf { it > 0 }?.times(1000) ?: continue
                    add(WeatherDay(
                        timestamp,
                        dayMin.optDouble(i, 0.0),
                        dayMax.optDouble(i, 0.0),
                        condition(dayCodes?.optInt(i, -1) ?: -1),
                        dayRains?.optInt(i, -1)?.takeIf { it >= 0 }
                    ))
                }
            }
        }
        // The coordinates come from the response root and are null when absent.
        return Weather(now, hours, days, root.optDouble("latitude", Double.NaN).takeIf { !it.isNaN() }, root.optDouble("longitude", Double.NaN).takeIf { !it.isNaN() })
    }

    // Parses a BreezyWeather report (an object or an array's first element); builds the daily rows from the hours.
    internal fun parseBreezy(body: String, supplied: Long? = null): Weather? {
        val root = try {
            val trimmed = body.trim()
            if (trimmed.startsWith("[")) {
                val array = JSONArray(trimmed)
                if (array.length() == 0) return null else array.getJSONObject(0)
            } else JSONObject(trimmed)
        } catch (_: Exception) { return null }
        // The device zone, not anything in the report, sets the local sunrise and sunset times,
        // the grouping into days and the day or night test.
        val zone = ZoneId.systemDefault()

        /** Whether it is night: the last sunset is later than the last sunrise; without sun data, 6:00 and 18:00. */
        fun isNight(sunRise: List<LocalTime>, sunSet: List<LocalTime>, zone: ZoneId, millis: Long): Boolean {
            // With no sun data at all, every moment counts as day. The fixed 6:00 and 18:00 stand
            // in only when exactly one of the two lists is empty.
            if (sunRise.isEmpty() && sunSet.isEmpty()) return false
            val time = instant(millis).atZone(zone).toLocalTime()
            // Only clock times are compared, so several days' rises and sets merge into one sorted
            // list of times. With rises 6:10 and sets 19:40, at 21:00 the last set is later than
            // the last rise, so it is night; at 12:00 there is no earlier set, so it is day.
            val lastSet = sunSet.ifEmpty { listOf(LocalTime.of(18, 0)) }.lastOrNull { !it.isAfter(time) }
            val lastRise = sunRise.ifEmpty { listOf(LocalTime.of(6, 0)) }.lastOrNull { !it.isAfter(time) }
            // Before both the first rise and the first set, it counts as night: at 3:00 with the
            // example above, both lookups are null.
            if (lastSet == null && lastRise == null) return true
            if (lastSet == null) return false
            if (lastRise == null) return true
            return lastSet.isAfter(lastRise)
        }

        /** Rain chance from the various field names; a value from 0.001 to 1 is turned into a percentage. */
        fun optRain(o: JSONObject): Int? {
            // The first key that is present, numeric and not negative wins, in list order.
            for (key in listOf("precipProbability", "precipitationProbability", "pop", "precip_probability", "precipitation")) {
                if (!o.has(key) || o.isNull(key)) continue
                val v = o.optDouble(key, Double.NaN).takeIf { !it.isNaN() } ?: continue
                if (v < 0) continue
                // Fractions are scaled, so 0.35 becomes 35 and 1.0 becomes 100. Values above 1 are
                // read as percent, so 40 stays 40. Values below 0.001 stay as they are, so 0.0005
                // truncates to 0.
                return (if (v in 0.001..1.0) v * 100 else v).toInt()
            }
            return null
        }

        // Epoch seconds are taken from the root and from every forecasts entry, skipping
        // non-positive values, and turned into milliseconds.
        val sunRise = buildList {
            root.optInt("sunRise", -1).takeIf { it > 0 }?.let { add(it * 1000L) }
            root.optJSONArray("forecasts")?.let { days -> for (i in 0 until days.length()) days.optJSONObject(i)?.optInt("sunRise", -1)?.takeIf { it > 0 }?.let { add(it * 1000L) } }
        }.sorted()
        val sunSet = buildList {
            root.optInt("sunSet", -1).takeIf { it > 0 }?.let { add(it * 1000L) }
            root.optJSONArray("forecasts")?.let { days -> for (i in 0 until days.length()) days.optJSONObject(i)?.optInt("sunSet", -1)?.takeIf { it > 0 }?.let { add(it * 1000L) } }
        }.sorted()
        // Sorting again is needed because, across several days, the order of instants need not
        // match the order of times of day. isNight's lastOrNull relies on ascending lists.
        val rises = sunRise.map { instant(it).atZone(zone).toLocalTime() }.sorted()
        val sets = sunSet.map { instant(it).atZone(zone).toLocalTime() }.sorted()

        val hours = buildList {
            root.optJSONArray("hourly")?.let { array ->
                for (i in 0 until array.length()) {
                    val o = array.optJSONObject(i) ?: continue
                    // Hours without a positive timestamp or a temperature are dropped. celsius
                    // turns 293.15 into 20.0 and keeps 20.0 as it is.
                    val timestamp = o.optLong("timestamp", -1).takeIf { it > 0 }?.times(1000) ?: continue
                    val temp = o.optDouble("temp", Double.NaN).takeIf { !it.isNaN() } ?: continue
                    add(WeatherHour(timestamp, celsius(temp), owmCondition(o.optInt("conditionCode", -1)), isNight(rises, sets, zone, timestamp), optRain(o)))
                }
            }
        }
        // Daily rows come only from the hourly data, grouped by local date in date order. Each row
        // has the hourly min and max, the worst condition, and the highest rain chance, or null
        // when no hour has one.
        val days = hours.groupBy { h: WeatherHour -> instant(h.timestamp).atZone(zone).toLocalDate() }.toSortedMap().mapNotNull { (date, list) ->
            if (list.isEmpty()) null else WeatherDay(
                date.atStartOfDay(zone).toInstant().toEpochMilli(),
                list.minOf { h: WeatherHour -> h.temperature },
                list.maxOf { h: WeatherHour -> h.temperature },
                worst(list),
                list.mapNotNull { h: WeatherHour -> h.rainChance }.maxOrNull()
            )
        }
        // The current time is supplied if given, else the report's timestamp in seconds, else the
        // device clock.
        val now = supplied ?: root.optLong("timestamp", -1).takeIf { it > 0 }?.times(1000) ?: System.currentTimeMillis()
        // The current hour is the first one at or after now. If every hour is past, the first hour
        // is used.
        val hour = hours.firstOrNull { h: WeatherHour -> h.timestamp >= now } ?: hours.firstOrNull()
        // With no currentTemp and no hours the report is rejected, which is the check storeBreezy
        // relies on.
        val temp = root.optDouble("currentTemp", Double.NaN).takeIf { !it.isNaN() }?.let { celsius(it) }
            ?: hour?.temperature
            ?: return null
        // windSpeed is divided by 3.6, so 36 becomes 10. The rain chance falls back to the same
        // hour as temperature and condition.
        val current = WeatherNow(
            temperature = temp,
            condition = owmCondition(root.optInt("currentConditionCode", -1)).takeIf { it != WeatherCondition.Unknown } ?: hour?.condition ?: WeatherCondition.Unknown,
            windSpeed = root.optDouble("windSpeed", Double.NaN).takeIf { !it.isNaN() }?.div(3.6),
            humidity = root.optInt("currentHumidity", -1).takeIf { it >= 0 }?.toDouble(),
            rainChance = optRain(root) ?: hour?.rainChance,
            isNight = isNight(rises, sets, zone, now),
            providerUrl = "https://github.com/breezy-weather/breezy-weather"
        )
        return Weather(current, hours, days, root.optDouble("latitude", Double.NaN).takeIf { !it.isNaN() }, root.optDouble("longitude", Double.NaN).takeIf { !it.isNaN() })
    }

    /** The most severe condition among the hours, by a fixed order. */
    fun worst(hours: List<WeatherHour>): WeatherCondition {
        // Earlier in the list ranks as more severe: hours of Clear, Drizzle and Fog give Drizzle.
        val order = listOf(
            WeatherCondition.Thunderstorm, WeatherCondition.Hail, WeatherCondition.HeavyRain,
            WeatherCondition.Rain, WeatherCondition.Sleet, WeatherCondition.Snow,
            WeatherCondition.Drizzle, WeatherCondition.Fog, WeatherCondition.Haze,
            WeatherCondition.Wind, WeatherCondition.Overcast, WeatherCondition.PartlyCloudy,
            WeatherCondition.Clear
        )
        // Unknown is not in the order, so an empty list, or hours that are all Unknown, give
        // Unknown.
        val present = hours.mapTo(HashSet()) { it.condition }
        return order.firstOrNull { it in present } ?: WeatherCondition.Unknown
    }

    fun instant(millis: Long): java.time.Instant = java.time.Instant.ofEpochMilli(millis)

    /** Maps WMO weather codes (Open-Meteo). */
    internal fun condition(code: Int): WeatherCondition = when (code) {
        // Codes not listed, including the -1 used for missing values, map to Unknown.
        0, 1 -> WeatherCondition.Clear
        2 -> WeatherCondition.PartlyCloudy
        3 -> WeatherCondition.Overcast
        45, 48 -> WeatherCondition.Fog
        51, 53, 55 -> WeatherCondition.Drizzle
        56, 57, 66, 67 -> WeatherCondition.Sleet
        61, 63 -> WeatherCondition.Rain
        65, 82 -> WeatherCondition.HeavyRain
        71, 73, 75, 77, 85, 86 -> WeatherCondition.Snow
        80, 81 -> WeatherCondition.Rain
        95 -> WeatherCondition.Thunderstorm
        96, 99 -> WeatherCondition.Hail
        else -> WeatherCondition.Unknown
    }

    /** Maps OpenWeatherMap condition codes. */
    internal fun owmCondition(code: Int): WeatherCondition = when (code) {
        // Exact codes are tested before the ranges because when takes the first branch that fits:
        // 611 lies in 600..622 but matches Sleet first.
        800 -> WeatherCondition.Clear
        801, 802, 803 -> WeatherCondition.PartlyCloudy
        804 -> WeatherCondition.Overcast
        500, 501, 520, 521, 531 -> WeatherCondition.Rain
        502, 503, 504, 522 -> WeatherCondition.HeavyRain
        in 200..232 -> WeatherCondition.Thunderstorm
        in 300..321 -> WeatherCondition.Drizzle
        511 -> WeatherCondition.Hail
        611, 612, 613, 615, 616 -> WeatherCondition.Sleet
        in 600..622 -> WeatherCondition.Snow
        701, 741 -> WeatherCondition.Fog
        721, 731, 751 -> WeatherCondition.Haze
        771, 781 -> WeatherCondition.Wind
        else -> WeatherCondition.Unknown
    }

    /**
     * fetched is epoch milliseconds at the time of storing, and body is the raw response or report
     * text.
     */
    data class Cached(val fetched: Long, val body: String)

    fun read(file: File): Cached? = try {
        /**
         * A missing file, bad JSON or missing field all give null, which callers treat as having
         * no cache.
         */
        if (!file.exists()) null else JSONObject(file.readText()).let { Cached(it.getLong("fetched"), it.getString("body")) }
    } catch (_: Exception) { null }

    fun write(file: File, body: String) { try {
        file.parentFile?.mkdirs()
        // fetched is the time the file is written, not a time taken from the response.
        val json = JSONObject().put("fetched", System.currentTimeMillis()).put("body", body)
        val tmp = File(file.parentFile, file.name + ".tmp") // writes to a temporary file, then renames it, so no half-written file is left
        tmp.writeText(json.toString())
        tmp.renameTo(file)
    } catch (e: Exception) { Log.w("NCSK", "could not store the weather", e) } }

    /** Takes a value above 150 as kelvin and converts it to Celsius. */
    fun celsius(value: Double): Double = if (value > 150) value - 273.15 else value
}
