package eu.elderex.launcher.ui.component.weather

import androidx.compose.ui.graphics.Color

/** Tintas do clima por tema: tinta base, acento e tom quente. */
data class WeatherInks(val ink: Color, val accent: Color, val warm: Color)
