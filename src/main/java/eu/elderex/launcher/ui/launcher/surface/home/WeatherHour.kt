/*
 * Hourly Forecast entry: timestamp, one temperature, condition, night flag and an optional rain
 * chance.
 */
package eu.elderex.launcher.ui.launcher.surface.home

data class WeatherHour(
    val timestamp: Long,
    val temperature: Double,
    val condition: WeatherCondition,
    val isNight: Boolean,
    val rainChance: Int?
) : Forecast
