package eu.elderex.launcher.ui.launcher.surface.home

/** Weather conditions as the home panel shows them; both providers' codes map onto these. */
enum class WeatherCondition {
    Clear, PartlyCloudy, Overcast, Fog, Haze, Drizzle, Rain, HeavyRain, Sleet, Snow, Hail,
    Thunderstorm, Wind, Unknown,
}
