/*
 * Stand-in for the Open-Meteo forecast API (https://api.open-meteo.com/v1/forecast), which
 * WeatherSource.fetch asks for the home panel's weather and which cannot be reached here.
 * Listens on 127.0.0.1 (free port) and answers GET /v1/forecast in Open-Meteo's response shape:
 * the requested `current`, `hourly` and `daily` variables for `latitude`/`longitude`, over
 * `forecast_days` days from local midnight in `timezone`, with `timeformat` unixtime or iso8601
 * and `wind_speed_unit`/`temperature_unit`. The values are worked out from the day rows of
 * open-meteo.csv beside this file (a daily temperature curve between the row's min and max, day
 * and night from its sunrise/sunset hours); the daily values are aggregated from the hours.
 * Point the app at it with the system property openmeteo.url = [url].
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin

class OpenMeteoServer(data: File = File("stubs/open-meteo.csv")) : AutoCloseable {
    private class Day(val min: Double, val max: Double, val code: Int, val rain: Int, val humidity: Int,
                      val windKmh: Double, val sunrise: Int, val sunset: Int)

    private val days = data.readLines().filter { it.isNotBlank() && !it.startsWith("#") }.map { line ->
        val f = line.split(',').map(String::trim)
        Day(f[1].toDouble(), f[2].toDouble(), f[3].toInt(), f[4].toInt(), f[5].toInt(), f[6].toDouble(), f[7].toInt(), f[8].toInt())
    }
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)

    /** The forecast endpoint's address, for the openmeteo.url property. */
    val url: String get() = "http://127.0.0.1:${server.address.port}/v1/forecast"

    /** Queries received so far, newest last. */
    val queries = mutableListOf<Map<String, String>>()

    init {
        server.createContext("/v1/forecast") { exchange -> exchange.use(::handle) }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            val (k, v) = it.split('=', limit = 2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
        synchronized(queries) { queries += query }
        val (status, body) = try { 200 to forecast(query) } catch (e: IllegalArgumentException) {
            400 to """{"error":true,"reason":${quote(e.message.orEmpty())}}"""
        }
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** One hour's values, keyed by Open-Meteo variable name, in the request's units. */
    private fun hour(at: ZonedDateTime, today: LocalDate, q: Map<String, String>): Map<String, Number> {
        // Today is the file's first row; the rows repeat for later days.
        val day = days[Math.floorMod(at.toLocalDate().toEpochDay() - today.toEpochDay(), days.size.toLong()).toInt()]
        val h = at.hour + at.minute / 60.0
        // Coolest at 03:00, warmest at 15:00.
        val celsius = day.min + (day.max - day.min) * (1 + sin(2 * PI * (h - 9) / 24)) / 2
        val wind = when (q["wind_speed_unit"] ?: "kmh") {
            "kmh" -> day.windKmh; "ms" -> day.windKmh / 3.6; "mph" -> day.windKmh / 1.609344; "kn" -> day.windKmh / 1.852
            else -> throw IllegalArgumentException("Invalid wind_speed_unit")
        }
        val temperature = when (q["temperature_unit"] ?: "celsius") {
            "celsius" -> celsius; "fahrenheit" -> celsius * 9 / 5 + 32
            else -> throw IllegalArgumentException("Invalid temperature_unit")
        }
        return mapOf(
            "temperature_2m" to round1(temperature),
            "relative_humidity_2m" to day.humidity,
            "precipitation_probability" to day.rain,
            "weather_code" to day.code,
            "wind_speed_10m" to round1(wind),
            "is_day" to if (at.hour in day.sunrise until day.sunset) 1 else 0,
        )
    }

    private fun forecast(q: Map<String, String>): String {
        val latitude = q["latitude"]?.toDoubleOrNull()?.takeIf { it in -90.0..90.0 }
            ?: throw IllegalArgumentException("Parameter 'latitude' is missing or out of range")
        val longitude = q["longitude"]?.toDoubleOrNull()?.takeIf { it in -180.0..180.0 }
            ?: throw IllegalArgumentException("Parameter 'longitude' is missing or out of range")
        // A missing timezone gives GMT here, as it does in Open-Meteo, but "auto" also gives GMT
        // here, whereas Open-Meteo picks the zone of the given coordinates.
        val zone = q["timezone"]?.takeIf { it != "auto" }?.let {
            runCatching { ZoneId.of(it) }.getOrElse { throw IllegalArgumentException("Invalid timezone") }
        } ?: ZoneId.of("GMT")
        val forecastDays = (q["forecast_days"] ?: "7").toIntOrNull()?.takeIf { it in 0..16 }
            ?: throw IllegalArgumentException("Parameter 'forecast_days' must be between 0 and 16")
        val unix = when (q["timeformat"] ?: "iso8601") {
            "unixtime" -> true; "iso8601" -> false
            else -> throw IllegalArgumentException("Invalid timeformat")
        }
        fun time(t: ZonedDateTime, dateOnly: Boolean = false): String = when {
            unix -> t.toEpochSecond().toString()
            dateOnly -> quote(t.toLocalDate().toString())
            else -> quote(t.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm")))
        }
        fun fields(key: String) = q[key]?.split(',')?.map(String::trim)?.filter(String::isNotEmpty).orEmpty()

        val now = ZonedDateTime.now(zone)
        val today: LocalDate = now.toLocalDate()
        val hours = (0 until forecastDays * 24).map { today.atStartOfDay(zone).plusHours(it.toLong()) }
        val samples = hours.map { hour(it, today, q) }
        val out = StringBuilder()
        // generationtime_ms is fixed at 0.1 and elevation at 100.0 whatever the coordinates;
        // Open-Meteo reports its measured time and the terrain height at the location.
        out.append("""{"latitude":$latitude,"longitude":$longitude,"generationtime_ms":0.1,""")
        out.append(""""utc_offset_seconds":${now.offset.totalSeconds},"timezone":${quote(zone.id)},"elevation":100.0""")

        val current = fields("current")
        if (current.isNotEmpty()) {
            val at = now.withMinute(now.minute / 15 * 15).withSecond(0).withNano(0)
            val values = hour(at, today, q)
            out.append(""","current":{"time":${time(at)},"interval":900""")
            current.forEach { name -> out.append(",${quote(name)}:${values[name] ?: unknown(name)}") }
            out.append("}")
        }
        val hourly = fields("hourly")
        if (hourly.isNotEmpty()) {
            out.append(""","hourly":{"time":[${hours.joinToString(",") { time(it) }}]""")
            hourly.forEach { name ->
                out.append(",${quote(name)}:[${samples.joinToString(",") { (it[name] ?: unknown(name)).toString() }}]")
            }
            out.append("}")
        }
        val daily = fields("daily")
        if (daily.isNotEmpty()) {
            val byDay = samples.chunked(24)
            val starts = (0 until forecastDays).map { today.plusDays(it.toLong()).atStartOfDay(zone) }
            out.append(""","daily":{"time":[${starts.joinToString(",") { time(it, dateOnly = true) }}]""")
            daily.forEach { name ->
                val values = byDay.map { day ->
                    fun of(key: String) = day.map { it.getValue(key).toDouble() }
                    // Here the daily weather_code is the code of the day's first hour, whereas
                    // Open-Meteo gives the day's most severe condition.
                    when (name) {
                        "temperature_2m_max" -> round1(of("temperature_2m").max())
                        "temperature_2m_min" -> round1(of("temperature_2m").min())
                        "precipitation_probability_max" -> of("precipitation_probability").max().toInt()
                        "weather_code" -> day.first().getValue("weather_code")
                        "wind_speed_10m_max" -> round1(of("wind_speed_10m").max())
                        else -> unknown(name)
                    }
                }
                out.append(",${quote(name)}:[${values.joinToString(",")}]")
            }
            out.append("}")
        }
        return out.append("}").toString()
    }

    private fun unknown(name: String): Nothing =
        throw IllegalArgumentException("Cannot initialize WeatherVariable from invalid String value $name")

    private fun round1(v: Double) = (v * 10).roundToInt() / 10.0

    private fun quote(s: String) = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
}
