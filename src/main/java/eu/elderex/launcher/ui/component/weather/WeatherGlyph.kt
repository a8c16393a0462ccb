/*
 * Draws a tinted weather icon for a WeatherCondition, picking a light or dark palette from the
 * theme. The composable checks the background's luminance, turns the condition and night flag into
 * a Body through WeatherGlyph.body, maps that Body to a drawable, and tints it through bodyTint.
 * weatherInks builds a separate WeatherInks palette (base ink, accent, warm tone) from the same
 * dark flag, the night flag and the accent. Colours come only from the theme and these tables;
 * nothing is stored between calls.
 */
package eu.elderex.launcher.ui.component.weather

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import eu.elderex.launcher.R
import eu.elderex.launcher.design.Tokens
import eu.elderex.launcher.ui.launcher.surface.home.WeatherCondition

/**
 * Weather icon: the body comes from the condition (and whether it is night), the colour from
 * the body and the theme (light/dark by the background's luminance).
 */
@Composable
fun WeatherGlyph(
    condition: WeatherCondition,
    modifier: Modifier = Modifier,
    size: Dp = 24.dp,
    isNight: Boolean = false,
) {
    // Luminance runs from 0 to 1, so a background of luminance 0.2 counts as dark and one of 0.8
    // as light. The same flag chooses both the accent token and the bodyTint table.
    val dark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    val accent = if (dark) Tokens.colors.gradientStart else Tokens.colors.accent

    val inks = weatherInks(dark, isNight, accent)
    // Only the Body decides the drawable and the tint; the condition itself is not used past this
    // point.
    val body = WeatherGlyph.body(condition, isNight)
    val painter =
        painterResource(
            when (body) {
                WeatherGlyph.Body.Sun -> R.drawable.mc_weather_sun
                WeatherGlyph.Body.Moon -> R.drawable.mc_weather_moon
                WeatherGlyph.Body.Cloud -> R.drawable.mc_weather_cloud
                WeatherGlyph.Body.CloudSun -> R.drawable.mc_weather_cloud_sun
                WeatherGlyph.Body.CloudMoon -> R.drawable.mc_weather_cloud_moon
                WeatherGlyph.Body.Fog -> R.drawable.mc_weather_fog
                WeatherGlyph.Body.Haze -> R.drawable.mc_weather_haze
                WeatherGlyph.Body.Rain -> R.drawable.mc_weather_rain
                WeatherGlyph.Body.HeavyRain -> R.drawable.mc_weather_heavy_rain
                WeatherGlyph.Body.Sleet -> R.drawable.mc_weather_sleet
                WeatherGlyph.Body.Snow -> R.drawable.mc_weather_snow
                WeatherGlyph.Body.Hail -> R.drawable.mc_weather_hail
                WeatherGlyph.Body.Thunder -> R.drawable.mc_weather_thunder
                WeatherGlyph.Body.Wind -> R.drawable.mc_weather_wind
                WeatherGlyph.Body.Unknown -> R.drawable.mc_weather_unknown
            }
        )
    // Example: PartlyCloudy at night on a dark background gives CloudMoon, the cloud-moon drawable
    // and 0xFFD6E0EE, the same tint CloudSun gets.
    val tint = bodyTint(body, dark)

    Icon(
        painter = painter,
        contentDescription = null,
        modifier = modifier.size(size),
        tint = tint,
    )
}

/** The glyph bodies the drawables draw, and which one a condition shows by day or night. */
object WeatherGlyph {
    enum class Body { Sun, Moon, Cloud, CloudSun, CloudMoon, Fog, Haze, Rain, HeavyRain, Sleet, Snow, Hail, Thunder, Wind, Unknown }

    /**
     * Only Clear and PartlyCloudy depend on isNight. Every other condition shows the same body by
     * day and by night.
     */
    fun body(condition: WeatherCondition, isNight: Boolean): Body = when (condition) {
        WeatherCondition.Clear -> if (isNight) Body.Moon else Body.Sun
        WeatherCondition.PartlyCloudy -> if (isNight) Body.CloudMoon else Body.CloudSun
        WeatherCondition.Overcast -> Body.Cloud
        WeatherCondition.Fog -> Body.Fog
        WeatherCondition.Haze -> Body.Haze
        // Drizzle and Rain share one body, so they look the same.
        WeatherCondition.Drizzle, WeatherCondition.Rain -> Body.Rain
        WeatherCondition.HeavyRain -> Body.HeavyRain
        WeatherCondition.Sleet -> Body.Sleet
        WeatherCondition.Snow -> Body.Snow
        WeatherCondition.Hail -> Body.Hail
        WeatherCondition.Thunderstorm -> Body.Thunder
        WeatherCondition.Wind -> Body.Wind
        WeatherCondition.Unknown -> Body.Unknown
    }
}

/**
 * In each theme, night changes only the ink. The accent is passed through as given.
 */
fun weatherInks(dark: Boolean, isNight: Boolean, accent: Color) =
    if (dark) {
        WeatherInks(
            ink = Color(if (isNight) 0xFFDCE6F5 else 0xFFE6EDF7),
            accent = accent,
            warm = Color(0xFFFFC24B),
        )
    } else {
        WeatherInks(
            ink = Color(if (isNight) 0xFF3B4A62 else 0xFF445066),
            accent = accent,
            warm = Color(0xFFE89B0C),
        )
    }

/**
 * Some tints reuse palette values from weatherInks. In dark, Sun uses the dark warm tone and Moon
 * the dark night ink; in light, Sun uses the light warm tone.
 */
fun bodyTint(body: WeatherGlyph.Body, dark: Boolean): Color =
    if (dark) {
        when (body) {
            WeatherGlyph.Body.Sun -> Color(0xFFFFC24B)
            WeatherGlyph.Body.Moon -> Color(0xFFDCE6F5)
            WeatherGlyph.Body.Cloud -> Color(0xFFC7D2E3)
            // The cloud-with-sun and cloud-with-moon bodies share one tint per theme, so only
            // their drawables tell them apart.
            WeatherGlyph.Body.CloudSun,
            WeatherGlyph.Body.CloudMoon -> Color(0xFFD6E0EE)
            WeatherGlyph.Body.Fog -> Color(0xFF93A3B8)
            WeatherGlyph.Body.Haze -> Color(0xFFC0AC8C)
            WeatherGlyph.Body.Rain -> Color(0xFF7AA6D6)
            WeatherGlyph.Body.HeavyRain -> Color(0xFF4376B8)
            WeatherGlyph.Body.Sleet -> Color(0xFF8CB4D9)
            WeatherGlyph.Body.Snow -> Color(0xFFE8F2FF)
            WeatherGlyph.Body.Hail -> Color(0xFFC9D8EA)
            WeatherGlyph.Body.Thunder -> Color(0xFFE0A33F)
            WeatherGlyph.Body.Wind -> Color(0xFF93A3B8)
            // Fog, Wind and Unknown share one tint in dark, and they also share one in light.
            WeatherGlyph.Body.Unknown -> Color(0xFF93A3B8)
        }
    } else {
        when (body) {
            WeatherGlyph.Body.Sun -> Color(0xFFE89B0C)
            WeatherGlyph.Body.Moon -> Color(0xFF5B6B85)
            WeatherGlyph.Body.Cloud -> Color(0xFF5B6B85)
            WeatherGlyph.Body.CloudSun,
            WeatherGlyph.Body.CloudMoon -> Color(0xFF6E7F96)
            WeatherGlyph.Body.Fog -> Color(0xFF7A8CA5)
            WeatherGlyph.Body.Haze -> Color(0xFF8C7A5E)
            WeatherGlyph.Body.Rain -> Color(0xFF234F8C)
            WeatherGlyph.Body.HeavyRain -> Color(0xFF1E447A)
            WeatherGlyph.Body.Sleet -> Color(0xFF4E7DB3)
            WeatherGlyph.Body.Snow -> Color(0xFF6F8FB8)
            WeatherGlyph.Body.Hail -> Color(0xFF8FA6C4)
            WeatherGlyph.Body.Thunder -> Color(0xFFC98A2C)
            WeatherGlyph.Body.Wind -> Color(0xFF7A8CA5)
            WeatherGlyph.Body.Unknown -> Color(0xFF7A8CA5)
        }
    }
