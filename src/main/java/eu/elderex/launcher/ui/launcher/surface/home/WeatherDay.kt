/*
 * Daily Forecast entry: timestamp, minimum and maximum temperature, condition, and an optional
 * rain chance.
 */
package eu.elderex.launcher.ui.launcher.surface.home

data class WeatherDay(
    val timestamp: Long,
    val minTemp: Double,
    val maxTemp: Double,
    val condition: WeatherCondition,
    val rainChance: Int?
) : Forecast
