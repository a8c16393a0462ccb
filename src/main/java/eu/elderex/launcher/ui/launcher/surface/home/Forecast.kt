package eu.elderex.launcher.ui.launcher.surface.home

/** A current, hourly or daily forecast, as WeatherWidgetVM hands them to the home panel. */
sealed interface Forecast
