/*
 * Composes the home panel from several live sources. These are Koin-injected Music and
 * Notifications, two view models (HomeViewModel's events and WeatherWidgetVM's forecasts), a
 * battery broadcast receiver that writes two state holders, and a lifecycle observer that tells
 * Music when the screen is in the foreground. Each part is wrapped by HomePart, so widgetPanels
 * switches all of them between framed cards and flush columns at once. The clock and agenda parts
 * always show; weather, now playing and the notification digest show only when they have data.
 * Helpers draw digest rows, map weather conditions to strings, and draw the player glyphs.
 */
package eu.elderex.launcher.ui.launcher.surface

import android.content.Intent
import android.content.IntentFilter
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import eu.elderex.launcher.R
import eu.elderex.launcher.design.LocalTime
import eu.elderex.launcher.design.Space
import eu.elderex.launcher.design.Tokens
import eu.elderex.launcher.design.measurementSetting
import eu.elderex.launcher.design.timeFormatSetting
import eu.elderex.launcher.ui.component.LauncherCard
import eu.elderex.launcher.ui.component.weather.WeatherGlyph
import eu.elderex.launcher.ui.launcher.calendar.open
import eu.elderex.launcher.ui.launcher.surface.home.Music
import eu.elderex.launcher.ui.launcher.surface.home.NotificationDigestItem
import eu.elderex.launcher.ui.launcher.surface.home.Notifications
import eu.elderex.launcher.ui.launcher.surface.home.WeatherCondition
import eu.elderex.launcher.ui.launcher.surface.home.WeatherDay
import eu.elderex.launcher.ui.launcher.surface.home.WeatherNow
import eu.elderex.launcher.ui.launcher.surface.home.WeatherWidgetVM
import eu.elderex.launcher.ui.settings.MeasurementSystem
import eu.elderex.launcher.ui.settings.TimeFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToInt
import org.koin.compose.koinInject

/**
 * The home panel: clock and battery, today's agenda, the weather, what is playing and the
 * notification digest. [gestures] carries the surface's double tap and long press; [widgetPanels]
 * frames each part in a card, [snapToTop] snaps the parts to the top instead of the
 * bottom.
 */
@Composable
fun Home(gestures: Modifier, padding: PaddingValues, widgetPanels: Boolean, snapToTop: Boolean) {
    val context = LocalContext.current
    val music: Music = koinInject()
    val notifications: Notifications = koinInject()
    // viewModel() scopes both view models to the nearest ViewModelStoreOwner, so they outlive
    // recomposition.
    val home: HomeViewModel = viewModel()
    val weather: WeatherWidgetVM = viewModel()

    // -1 means no battery broadcast has arrived yet; the percentage text stays hidden until the
    // level is 0 or more.
    val level = remember { mutableStateOf(-1) }
    val charging = remember { mutableStateOf(false) }
    // Keyed on context, so a new context re-registers. ACTION_BATTERY_CHANGED is sticky, which
    // means the current level comes right away on registration.
    DisposableEffect(context) {
        val receiver = BatteryReceiver(level, charging)
        context.registerReceiver(receiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        // The returned object is what the effect runs when it leaves composition or its key
        // changes.
        BatteryReceiverDisposable(this, context, receiver)
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner and music, so the observer moves to a new lifecycle or a new Music
    // instance.
    DisposableEffect(lifecycleOwner, music) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) music.setForeground(true)
            if (event == Lifecycle.Event.ON_PAUSE) music.setForeground(false)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        HomeLifecycleDisposable(lifecycleOwner, observer, music)
    }

    val zone = ZoneId.systemDefault()
    // The time comes from LocalTime, so the clock and the agenda filter recompose when that value
    // changes.
    val now = Instant.ofEpochMilli(LocalTime.current).atZone(zone)
    // In 12-hour mode 14:05 shows as "2:05 PM", otherwise as "14:05"; the same formatter also
    // gives event start times.
    val clock = DateTimeFormatter.ofPattern(
        if (timeFormatSetting.current == TimeFormat.TwelveHour) "h:mm a" else "HH:mm", Locale.getDefault(),
    )
    val events by home.events.collectAsState()
    // Keeps events that have not ended yet and began on or before today's date. At 11:00 a
    // 09:00–10:00 event is dropped, one that began yesterday and runs on is kept, and one that
    // starts tomorrow is dropped.
    val today = events.filter { it.end > now.toInstant().toEpochMilli() && Instant.ofEpochMilli(it.begin).atZone(zone).toLocalDate() <= now.toLocalDate() }
    val track by music.state.collectAsState()
    val digest by notifications.items.collectAsState()
    // Anything other than a WeatherNow gives null, which hides the weather part.
    val current = weather.currentForecast.value as? WeatherNow
    val fahrenheit = measurementSetting.current == MeasurementSystem.UnitedStates
    // Converts only when US units are chosen, then rounds: 21.5°C gives 70.7°F and shows as "71°".
    fun degrees(celsius: Double) = "${(if (fahrenheit) celsius * 9 / 5 + 32 else celsius).roundToInt()}°"

    // The gestures modifier comes first, so double tap and long press cover the whole panel
    // including its padding; the parts gather at the bottom unless snapToTop is set.
    Column(
        gestures.fillMaxSize().padding(padding).padding(Space.l),
        verticalArrangement = Arrangement.spacedBy(Space.m, if (snapToTop) Alignment.Top else Alignment.Bottom),
    ) {
        HomePart(widgetPanels) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(now.format(clock), style = MaterialTheme.typography.displayMedium, modifier = Modifier.weight(1f))
                // For example "57%", or "57% ⚡" while charging.
                if (level.value >= 0) Text("${level.value}%" + if (charging.value) " ⚡" else "")
            }
            // A fixed pattern in the device locale, such as "Monday, 3 March" in English.
            Text(now.format(DateTimeFormatter.ofPattern("EEEE, d MMMM", Locale.getDefault())))
        }
        HomePart(widgetPanels) {
            Text(stringResource(R.string.home_today), style = MaterialTheme.typography.titleMedium)
            if (today.isEmpty()) Text(stringResource(R.string.home_no_events_today), color = Tokens.colors.dimFg)
            today.forEach { event ->
                Row(Modifier.fillMaxWidth().clickable { event.open(context) }.padding(vertical = Space.xxs)) {
                    // All-day events show a label; the others show their start in the clock
                    // format.
                    Text(
                        if (event.allDay) stringResource(R.string.home_all_day)
                        else Instant.ofEpochMilli(event.begin).atZone(zone).format(clock),
                        color = Tokens.colors.dimFg,
                        modifier = Modifier.padding(end = Space.m),
                    )
                    Text(event.title)
                }
            }
        }
        if (current != null) HomePart(widgetPanels) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.m)) {
                WeatherGlyph(current.condition, size = 36.dp, isNight = current.isNight)
                Text(degrees(current.temperature), style = MaterialTheme.typography.headlineMedium)
                Text(stringResource(conditionLabel(current.condition)))
            }
            Row(Modifier.fillMaxWidth()) {
                // Only WeatherDay entries count; at most the first five are shown, in equal-width
                // columns.
                weather.dailyForecasts.value.filterIsInstance<WeatherDay>().take(5).forEach { day ->
                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(Instant.ofEpochMilli(day.timestamp).atZone(zone).format(DateTimeFormatter.ofPattern("EEE", Locale.getDefault())))
                        WeatherGlyph(day.condition)
                        // Maximum first, then minimum, both through the same unit conversion.
                        Text("${degrees(day.maxTemp)} ${degrees(day.minTemp)}", color = Tokens.colors.dimFg, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }
        // With nothing playing, track is null and the player part is not shown.
        track?.let { playing ->
            HomePart(widgetPanels) {
                Text(stringResource(R.string.home_now_playing), style = MaterialTheme.typography.titleMedium)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(playing.title)
                        playing.artist?.let { Text(it, color = Tokens.colors.dimFg) }
                    }
                    // Previous and next follow the track's skip flags, while play/pause is always
                    // enabled.
                    IconButton(onClick = music::previous, enabled = playing.canSkipPrevious) {
                        ComposableSingletons.skipPreviousGlyph(24.dp, Tokens.colors.fg)
                    }
                    IconButton(onClick = music::playPause) {
                        playPauseGlyphContent(playing, Tokens.colors.accent)(32.dp, Tokens.colors.fg)
                    }
                    IconButton(onClick = music::next, enabled = playing.canSkipNext) {
                        ComposableSingletons.skipNextGlyph(24.dp, Tokens.colors.fg)
                    }
                }
            }
        }
        // The digest part is shown only when it has at least one item.
        if (digest.isNotEmpty()) HomePart(widgetPanels) {
            digest.forEach { item -> DigestRow(item, notifications) }
        }
    }
}

/** One digest row: tap opens the newest notification, the buttons dismiss, mute or show app info. */
@Composable
private fun DigestRow(item: NotificationDigestItem, notifications: Notifications) {
    val context = LocalContext.current
    // Remembered and changed in place on every layout pass, so a tap hands open the row's latest
    // window bounds without any recomposition.
    val bounds = remember { android.graphics.Rect() }
    Row(
        Modifier.fillMaxWidth()
            .onGloballyPositioned { c -> c.boundsInWindow().let { bounds.set(it.left.toInt(), it.top.toInt(), it.right.toInt(), it.bottom.toInt()) } }
            .clickable { notifications.open(item, bounds, context) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Adds the count only when it is above one, for example "Mail (3)".
        Text(if (item.count > 1) "${item.appLabel} (${item.count})" else item.appLabel, Modifier.weight(1f))
        IconButton(onClick = { notifications.mute(item) }) {
            Icon(painterResource(R.drawable.visibility_off_24px), null)
        }
        IconButton(onClick = { notifications.openAppInfo(item, context) }) {
            Icon(painterResource(R.drawable.info_24px), stringResource(R.string.app_action_info))
        }
        IconButton(onClick = { notifications.dismiss(item) }) {
            Icon(painterResource(R.drawable.close_24px), stringResource(R.string.close))
        }
    }
}

/** A home part, framed in a card when widget panels are on and flush otherwise. */
@Composable
private fun HomePart(framed: Boolean, content: @Composable () -> Unit) {
    // The same padded column is used in both branches, so the content is laid out the same whether
    // framed or not.
    val column = @Composable { Column(Modifier.fillMaxWidth().padding(Space.l)) { content() } }
    if (framed) LauncherCard(Modifier.fillMaxWidth(), content = column) else column()
}

/**
 * The when is exhaustive over the enum, so a new WeatherCondition will not compile until it gets a
 * label here.
 */
private fun conditionLabel(condition: WeatherCondition): Int = when (condition) {
    WeatherCondition.Clear -> R.string.condition_clear
    WeatherCondition.PartlyCloudy -> R.string.condition_partly_cloudy
    WeatherCondition.Overcast -> R.string.condition_overcast
    WeatherCondition.Fog -> R.string.condition_fog
    WeatherCondition.Haze -> R.string.condition_haze
    WeatherCondition.Drizzle -> R.string.condition_drizzle
    WeatherCondition.Rain -> R.string.condition_rain
    WeatherCondition.HeavyRain -> R.string.condition_heavy_rain
    WeatherCondition.Sleet -> R.string.condition_sleet
    WeatherCondition.Snow -> R.string.condition_snow
    WeatherCondition.Hail -> R.string.condition_hail
    WeatherCondition.Thunderstorm -> R.string.condition_thunderstorm
    WeatherCondition.Wind -> R.string.condition_wind
    WeatherCondition.Unknown -> R.string.condition_unknown
}

/** The skip glyph of the player row: next when [forward], previous otherwise. */
@Composable
fun SkipGlyph(forward: Boolean, color: Color, size: Dp) {
    // The skip resource is chosen by direction, and the icon is decorative with no content
    // description.
    Icon(
        painterResource(if (forward) R.drawable.mc_skip_next else R.drawable.mc_skip_previous),
        contentDescription = null,
        tint = color,
        modifier = Modifier.size(size),
    )
}

/** The play/pause glyph of the player row: pause while [isPlaying], play otherwise. */
@Composable
fun PlayPauseGlyph(isPlaying: Boolean, color: Color, size: Dp) {
    // Chooses the pause resource while playing, so the glyph shows the action a tap would take.
    Icon(
        painterResource(if (isPlaying) R.drawable.mc_pause else R.drawable.mc_play),
        contentDescription = null,
        tint = color,
        modifier = Modifier.size(size),
    )
}
