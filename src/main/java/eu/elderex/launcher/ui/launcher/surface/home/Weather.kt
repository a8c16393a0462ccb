/*
 * Groups current conditions with hourly and daily forecast lists and optional coordinates.
 */
package eu.elderex.launcher.ui.launcher.surface.home

data class Weather(
    val now: WeatherNow,
    val hours: List<WeatherHour>,
    val days: List<WeatherDay>,
    val latitude: Double?,
    val longitude: Double?
)
