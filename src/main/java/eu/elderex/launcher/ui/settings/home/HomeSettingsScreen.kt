/*
 * Builds the home-screen settings page in Compose. Each stored setting is read from SettingsStore
 * as a flow that is collected into Compose state, and each change is written back through
 * store.edit with a copy of the settings carrying the new value. Rows fall into three groups:
 * canvas and system bars, weather and calendar, and media access. Media-session access is not
 * stored in SettingsStore; it is held in local state and checked again on every ON_RESUME, so the
 * row can change after the user returns to the screen.
 */
package eu.elderex.launcher.ui.settings.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import eu.elderex.launcher.R
import eu.elderex.launcher.design.navStack
import eu.elderex.launcher.settings.kit.ChoiceSetting
import eu.elderex.launcher.settings.kit.Setting
import eu.elderex.launcher.settings.kit.SettingsGroup
import eu.elderex.launcher.settings.kit.SettingsPage
import eu.elderex.launcher.settings.kit.ToggleSetting
import eu.elderex.launcher.ui.settings.SettingsStore
import eu.elderex.launcher.ui.settings.calendar.CalendarSettingsRoute
import org.koin.compose.currentKoinScope

/** Home screen customisation — everything that affects what the home shows. */
@Composable
fun HomeSettingsScreen() {
    val stack = navStack.current
    val scope = currentKoinScope()
    // The store is looked up from the current Koin scope once. Keying remember on the scope means
    // a different scope triggers a fresh lookup.
    val store: SettingsStore = remember(null, scope) { scope.get() }
    val context = LocalContext.current

    // The initial values show until the first emission. "topography" is one of the choice values
    // below, so the first frame already has a valid selection.
    val canvasStyle by remember { store.observe { it.canvasStyle } }.collectAsState(initial = "topography")
    val hideStatusBar by remember { store.observe { it.hideStatusBar } }.collectAsState(initial = false)
    val hideNavigationBar by remember { store.observe { it.hideNavigationBar } }.collectAsState(initial = false)
    val weatherProvider by remember { store.observe { it.weatherProvider } }.collectAsState(initial = "")
    val breezyInstalled = remember {
        // getPackageInfo throws when the package is absent, and runCatching turns that into false.
        // This is evaluated once while the screen stays composed, not on resume.
        runCatching { context.packageManager.getPackageInfo("org.breezyweather", 0) }.isSuccess
    }
    // Re-check media-session access whenever the screen resumes so the row
    // reflects the new state.
    val mediaAccessGranted = remember { androidx.compose.runtime.mutableStateOf(eu.elderex.launcher.platform.MediaAccess.granted(context)) }
    val lifecycleOwner = androidx.compose.ui.platform.LocalLifecycleOwner.current
    // The effect is keyed on the lifecycle owner, so a new owner gets a fresh observer. onDispose
    // unregisters it so it does not outlive the screen.
    androidx.compose.runtime.DisposableEffect(lifecycleOwner) {
        val observer = androidx.lifecycle.LifecycleEventObserver { _, event ->
            if (event == androidx.lifecycle.Lifecycle.Event.ON_RESUME) {
                // Writing to the MutableState recomposes the now-playing row with the new summary.
                mediaAccessGranted.value = eu.elderex.launcher.platform.MediaAccess.granted(context)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    SettingsPage(stringResource(R.string.settings_page_homescreen)) {
        item {
            SettingsGroup("canvas & display") {
                ChoiceSetting(
                    stringResource(R.string.home_background),
                    listOf(
                        stringResource(R.string.appearance_background_ncskbg)    to "topography",
                        stringResource(R.string.appearance_background_glow)      to "glow",
                        stringResource(R.string.appearance_background_wallpaper) to "wallpaper",
                    ), canvasStyle, { value -> store.edit { it.copy(canvasStyle = value) } },
                    icon = R.drawable.image_search_24px,
                    summary = stringResource(R.string.home_background_summary),
                )
                ToggleSetting(
                    stringResource(R.string.home_hide_status_bar), checked = hideStatusBar,
                    onChange = { value -> store.edit { it.copy(hideStatusBar = value) } },
                    icon = R.drawable.keyboard_arrow_up_24px,
                )
                ToggleSetting(
                    stringResource(R.string.home_hide_navigation_bar), checked = hideNavigationBar,
                    onChange = { value -> store.edit { it.copy(hideNavigationBar = value) } },
                    icon = R.drawable.keyboard_arrow_down_24px,
                )
            }
        }
        item {
            SettingsGroup("weather & agenda") {
                // The Breezy option is added only when that package was found, while Open-Meteo is
                // always listed.
                val providerOptions = buildList {
                    if (breezyInstalled) add(stringResource(R.string.weather_provider_breezy) to "breezy")
                    add(stringResource(R.string.weather_provider_openmeteo) to "openmeteo")
                }
                // Any stored value other than "breezy" is shown as "openmeteo". For example, the
                // initial "" selects "openmeteo".
                val selected = if (weatherProvider == "breezy") "breezy" else "openmeteo"
                ChoiceSetting(
                    stringResource(R.string.home_weather_provider), providerOptions, selected,
                    { value -> store.edit { it.copy(weatherProvider = value) } },
                    icon = R.drawable.cloud_20px,
                )
                Setting(
                    stringResource(R.string.section_calendar),
                    "CalDAV, device calendars and agenda",
                    icon = R.drawable.event_24px,
                    onClick = { stack.add(CalendarSettingsRoute) },
                )
            }
        }
        item {
            SettingsGroup("now playing") {
                Setting(
                    stringResource(R.string.home_media_access),
                    if (mediaAccessGranted.value) stringResource(R.string.home_media_access_granted)
                    else stringResource(R.string.home_media_access_needed),
                    icon = R.drawable.music_note_24px,
                    onClick = { eu.elderex.launcher.platform.MediaAccess.open(context) },
                )
            }
        }
    }
}
