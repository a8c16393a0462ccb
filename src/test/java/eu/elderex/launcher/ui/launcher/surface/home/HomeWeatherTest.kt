/*
 * Tests WeatherSource end to end. It fetches and parses Open-Meteo forecasts from an
 * OpenMeteoServer whose address is handed over through the openmeteo.url system property, parses
 * and stores Breezy reports, and handles the gzipped weather broadcast, which is kept only when
 * the weatherProvider setting allows it. It also maps numeric condition codes to WeatherCondition
 * and WeatherGlyph bodies. WeatherSource.pushes counts stored reports and lets tests see a store
 * happen. tearDown clears the property and Koin, so later tests neither reach the old server
 * address nor find Koin already started.
 */
package eu.elderex.launcher.ui.launcher.surface.home

import android.content.Context
import android.content.Intent
import android.os.Looper
import eu.elderex.launcher.ui.settings.SettingsStore
import kotlinx.coroutines.runBlocking
import org.koin.core.context.GlobalContext
import org.robolectric.Shadows.shadowOf
import androidx.test.core.app.ApplicationProvider
import eu.elderex.launcher.ui.component.weather.WeatherGlyph
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import stubs.OpenMeteoServer

/** The weather sources: Open-Meteo (through its stand-in) and Breezy reports, and the condition mapping. */
@RunWith(RobolectricTestRunner::class)
class HomeWeatherTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @After
    fun tearDown() {
        // Left set, the property would send later loads to a server that has already closed.
        System.clearProperty("openmeteo.url")
        stopKoin()
    }

    @Test
    fun openMeteoForecastIsFetchedAndParsed() {
        OpenMeteoServer().use { server ->
            System.setProperty("openmeteo.url", server.url)
            val weather = WeatherSource.loadOpenMeteo(context)!!
            // single() also asserts that exactly one request reached the server.
            val query = server.queries.single()
            // The request asks for unix timestamps and wind in metres per second.
            assertEquals("unixtime", query["timeformat"])
            assertEquals("ms", query["wind_speed_unit"])
            // Today is the data file's first row: partly cloudy, 4..12 °C, 10 % rain, 11 km/h.
            assertEquals(WeatherCondition.PartlyCloudy, weather.now.condition)
            assertTrue(weather.now.temperature in 4.0..12.0)
            // 11 km/h is 11 / 3.6 ≈ 3.06 m/s, checked to within 0.05.
            assertEquals(11.0 / 3.6, weather.now.windSpeed!!, 0.05)
            assertEquals(10, weather.now.rainChance)
            // 7 days of hourly rows, 7 × 24 = 168.
            assertEquals(7 * 24, weather.hours.size)
            assertEquals(listOf(12.0, 14.0), weather.days.take(2).map { it.maxTemp })
            assertEquals(WeatherCondition.Rain, weather.days[1].condition)
            // A second load within the half hour is served from the cache.
            WeatherSource.loadOpenMeteo(context)
            // The query count is still 1, so the second call never reached the server.
            assertEquals(1, server.queries.size)
        }
    }

    @Test
    fun openMeteoBodyWithoutCurrentTemperatureIsRejected() {
        // A body without a current temperature and text that is not JSON both give null rather
        // than throwing.
        assertNull(WeatherSource.parseOpenMeteo("""{"current":{"weather_code":3}}"""))
        assertNull(WeatherSource.parseOpenMeteo("not json"))
    }

    @Test
    fun breezyReportIsParsedIntoHoursAndDays() {
        // The timestamp is in epoch seconds. Temperatures are in kelvin, so 293.15 reads as 20 °C,
        // 290.15 as 17 and 285.15 as 12. Wind 36 reads as 36 / 3.6 = 10 m/s, and precipProbability
        // 0.35 as 35 %.
        val hour = 1_800_000_000L
        val body = """{"currentTemp":293.15,"currentConditionCode":501,"windSpeed":36,"currentHumidity":40,
            "hourly":[{"timestamp":$hour,"temp":290.15,"conditionCode":800,"precipProbability":0.35},
                      {"timestamp":${hour + 3600},"temp":285.15,"conditionCode":211,"precipProbability":0.6}]}"""
        // The second argument is "now" in milliseconds; here it matches the first hourly row, so
        // that row supplies the current rain chance.
        val weather = WeatherSource.parseBreezy(body, hour * 1000)!!
        assertEquals(20.0, weather.now.temperature, 0.001)
        assertEquals(WeatherCondition.Rain, weather.now.condition)
        assertEquals(10.0, weather.now.windSpeed!!, 0.001)
        assertEquals(35, weather.now.rainChance)
        // Read an hour later, the current rain chance is the second hour's.
        assertEquals(60, WeatherSource.parseBreezy(body, (hour + 3600) * 1000)!!.now.rainChance)
        // Rounded to one decimal to drop the floating-point remainder of the kelvin conversion.
        assertEquals(listOf(17.0, 12.0), weather.hours.map { Math.round(it.temperature * 10) / 10.0 })
        // Both hours fall on one local day unless midnight lies between them.
        val day = weather.days.first()
        // On one day, the day takes Thunderstorm from code 211 over 800 and the higher rain
        // chance, 60; split by midnight, the first day holds only the first hour's 35.
        if (weather.days.size == 1) assertEquals(WeatherCondition.Thunderstorm, day.condition)
        assertEquals(if (weather.days.size == 1) 60 else 35, day.rainChance)
        // No current values and no hours gives null.
        assertNull(WeatherSource.parseBreezy("""{"hourly":[]}"""))
    }

    @Test
    fun breezyReportIsStoredOnlyWhenValid() {
        // An empty array holds no report, so nothing is stored and pushes is untouched.
        assertFalse(WeatherSource.storeBreezy(context, "[]"))
        assertNull(WeatherSource.loadBreezy(context))
        val pushes = WeatherSource.pushes.value
        assertTrue(WeatherSource.storeBreezy(context, """[{"currentTemp":12.5,"currentConditionCode":741}]"""))
        // A stored report raises pushes by exactly one; code 741 reads as Fog.
        assertEquals(pushes + 1, WeatherSource.pushes.value)
        assertEquals(WeatherCondition.Fog, WeatherSource.loadBreezy(context)!!.now.condition)
    }

    @Test
    fun gzippedBroadcastIsKeptOnlyWhenBreezyIsTheProvider() {
        // The report is gzip-compressed in memory, as the broadcast's "WeatherGz" extra carries
        // it.
        val report = java.io.ByteArrayOutputStream().also { out ->
            java.util.zip.GZIPOutputStream(out).use { it.write("""{"currentTemp":30.0,"currentConditionCode":800}""".toByteArray()) }
        }.toByteArray()
        val store = GlobalContext.get().get<SettingsStore>()
        // Sets the provider, sends the broadcast to this package only, then idles the main looper
        // so the receiver gets it.
        fun broadcast(provider: String) {
            runBlocking { store.update { it.copy(weatherProvider = provider) } }
            context.sendBroadcast(Intent("nodomain.freeyourgadget.gadgetbridge.ACTION_GENERIC_WEATHER")
                .setPackage(context.packageName).putExtra("WeatherGz", report))
            shadowOf(Looper.getMainLooper()).idle()
        }
        val pushes = WeatherSource.pushes.value
        broadcast("openmeteo")
        // Real time lets any background store land before the check that nothing was stored.
        Thread.sleep(500)
        assertEquals(pushes, WeatherSource.pushes.value)
        broadcast("breezy")
        // The receiver works on an IO thread; a stored report bumps pushes.
        for (i in 0 until 50) if (WeatherSource.pushes.value == pushes) Thread.sleep(20)
        assertEquals(30.0, WeatherSource.loadBreezy(context)!!.now.temperature, 0.001)
    }

    @Test
    fun conditionsMapToGlyphBodies() {
        // Codes outside either table, such as -1 and 900, map to Unknown.
        assertEquals(WeatherCondition.Clear, WeatherSource.condition(1))
        assertEquals(WeatherCondition.Sleet, WeatherSource.condition(66))
        assertEquals(WeatherCondition.HeavyRain, WeatherSource.condition(82))
        assertEquals(WeatherCondition.Hail, WeatherSource.condition(99))
        assertEquals(WeatherCondition.Unknown, WeatherSource.condition(-1))
        assertEquals(WeatherCondition.Sleet, WeatherSource.owmCondition(611))
        assertEquals(WeatherCondition.Snow, WeatherSource.owmCondition(620))
        assertEquals(WeatherCondition.Haze, WeatherSource.owmCondition(721))
        assertEquals(WeatherCondition.Unknown, WeatherSource.owmCondition(900))
        // The second argument asks for the night body: Clear becomes Moon and PartlyCloudy becomes
        // CloudMoon. Thunderstorm and Overcast keep their day bodies, and Drizzle shares Rain's.
        assertEquals(WeatherGlyph.Body.Sun, WeatherGlyph.body(WeatherCondition.Clear, false))
        assertEquals(WeatherGlyph.Body.Moon, WeatherGlyph.body(WeatherCondition.Clear, true))
        assertEquals(WeatherGlyph.Body.CloudMoon, WeatherGlyph.body(WeatherCondition.PartlyCloudy, true))
        assertEquals(WeatherGlyph.Body.Rain, WeatherGlyph.body(WeatherCondition.Drizzle, false))
        assertEquals(WeatherGlyph.Body.Thunder, WeatherGlyph.body(WeatherCondition.Thunderstorm, true))
        assertEquals(WeatherGlyph.Body.Cloud, WeatherGlyph.body(WeatherCondition.Overcast, true))
    }
}
