/*
 * Current-conditions Forecast: temperature, condition, night flag, optional wind, humidity and
 * rain chance, plus a provider URL.
 */
package eu.elderex.launcher.ui.launcher.surface.home

data class WeatherNow(
    val temperature: Double,
    val condition: WeatherCondition,
    val windSpeed: Double?,
    val humidity: Double?,
    val rainChance: Int?,
    val isNight: Boolean,
    val providerUrl: String
) : Forecast
