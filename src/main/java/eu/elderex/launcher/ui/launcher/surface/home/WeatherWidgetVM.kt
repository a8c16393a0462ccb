/*
 * Exposes the current, daily and hourly forecasts as Compose state for the home weather widget.
 * Provider setting changes and WeatherSource pushes each restart refreshLoop through
 * transformLatest, which cancels the previous loop, and every loaded forecast fills the three
 * state fields.
 */
package eu.elderex.launcher.ui.launcher.surface.home

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import eu.elderex.launcher.ui.settings.SettingsStore
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import kotlin.coroutines.coroutineContext

@OptIn(ExperimentalCoroutinesApi::class)
class WeatherWidgetVM : ViewModel(), KoinComponent {

    private val context by inject<Context>()
    private val settings by inject<SettingsStore>()

    val currentForecast = mutableStateOf(null as Forecast?)
    val dailyForecasts = mutableStateOf(emptyList<Forecast>())
    val upcomingHours = mutableStateOf(emptyList<Forecast>())

    init {
        viewModelScope.launch {
            // Nothing is emitted until both flows have produced a value, and a push re-emits the
            // unchanged provider, which forces an immediate reload.
            combine(
                settings.observe { it.weatherProvider },
                WeatherSource.pushes,
            ) { provider, _ -> provider }
                .transformLatest { provider ->
                    emitAll(refreshLoop(provider))
                }.collect { weather ->
                    currentForecast.value = weather?.now
                    // A null result from WeatherSource.load clears the widget: now becomes null
                    // and both lists become empty.
                    dailyForecasts.value = weather?.days ?: emptyList()
                    upcomingHours.value = weather?.hours ?: emptyList()

                }
        }
    }

    // Reloads the weather every 15 minutes while the collector is active
    fun refreshLoop(provider: String) = flow {
        while (coroutineContext.isActive) {
            val forecast = WeatherSource.load(context, provider)
            emit(forecast)
            // 900_000 ms is 15 minutes; the delay is cancellable, so a restart ends the wait at
            // once.
            delay(900_000L)
        }
    }
}
