package eu.elderex.launcher.ui.component.weather

import androidx.compose.ui.graphics.Color

/** Weather tints per theme: base ink, accent and warm tone. */
data class WeatherInks(val ink: Color, val accent: Color, val warm: Color)
