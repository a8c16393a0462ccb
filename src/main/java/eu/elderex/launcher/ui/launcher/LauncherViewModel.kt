package eu.elderex.launcher.ui.launcher

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import eu.elderex.launcher.ui.launcher.apps.AppRegistry
import eu.elderex.launcher.ui.settings.CanvasStyle
import eu.elderex.launcher.ui.settings.GestureAction
import eu.elderex.launcher.ui.settings.ScreenOrientation
import eu.elderex.launcher.ui.settings.SettingsStore
import eu.elderex.launcher.ui.settings.UiColorScheme
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Both flows run in viewModelScope and stop when the ViewModel is cleared. chrome runs upstream
 * only while collected and keeps its last value between collectors. gestures collects from
 * construction, so the map can be ready before the UI subscribes.
 */
class LauncherViewModel : ViewModel(), KoinComponent {

    /**
     * Koin resolves this on first access, which happens while chrome and gestures are built during
     * construction.
     */
    private val store: SettingsStore by inject()

    /** The system's light/dark reading, kept current via [setSystemDarkMode]. It decides whether
     *  the wallpaper dim applies when the theme mode is `System` (see [chrome]). */
    private val systemDark = MutableStateFlow(false)

    /** Observable launcher state — the chrome (wallpaper dim, system-bar tones, charge bubbles,
     *  bar hiding, portrait lock, canvas and drawer flags) — derived from the settings flow and
     *  the system dark reading in one `combine`. A default instance is used until the store emits. */
    val chrome: StateFlow<ChromeState> = combine(store.data, systemDark) { s, dark ->
        val canvas = CanvasStyle.of(s.canvasStyle)
        ChromeState(
            // Dim only takes effect where the resolved mode is dark; on a light mode it
            // stays OFF so the wallpaper can never turn a light surface into a dark one.
            dimWallpaper = s.dimWallpaper && when (s.themeMode) {
                UiColorScheme.Dark -> true
                // systemDark starts false, so under System the dim stays off until
                // setSystemDarkMode reports dark.
                UiColorScheme.System -> dark
                else -> false
            },
            statusBarTone = s.statusBarTone,
            navigationTone = s.navigationTone,
            chargeBubbles = s.chargeBubbles,
            hideStatusBar = s.hideStatusBar,
            hideNavigationBar = s.hideNavigationBar,
            lockedPortrait = s.orientation != ScreenOrientation.Auto,
            homeWidgets = s.homeWidgets,
            brandCanvas = canvas != "wallpaper",
            bgCanvas = canvas == "topography",
            widgetPanels = s.widgetPanels,
            blurBackground = s.blurBackground,
            snapToTop = s.snapToTop,
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(), ChromeState())

    /** Push the system's current light/dark into [systemDark]. No-op on an unchanged value
     *  (StateFlow dedups). */
    fun setSystemDarkMode(dark: Boolean) { systemDark.value = dark }

    /** The gesture slots, resolved to a render-ready [GestureMap]. Each slot's `Launch` action
     *  carries a key; the bound app — what [GestureMap.app] returns — is that key resolved
     *  against the apps from [AppRegistry]'s source. `null` = not a launch, *or* the key isn't
     *  resolvable. The map itself is `null` until the first combined emission. */
    val gestures: StateFlow<GestureMap?> = combine(store.data, AppRegistry.source().apps) { s, apps ->
        val byKey = apps.associateBy { it.key }
        // associateBy keeps the last app for a duplicate key. A Launch whose key matches no app
        // keeps its action with a null app. It re-resolves whenever the settings or the app list
        // emit.
        GestureMap(
            mapOf(
                GestureSlot.Left to s.swipeLeft, GestureSlot.Right to s.swipeRight,
                GestureSlot.Up to s.swipeUp, GestureSlot.Down to s.swipeDown,
                GestureSlot.LongPress to s.longPress, GestureSlot.DoubleTap to s.doubleTap,
                GestureSlot.Home to s.homeButton,
            ).mapValues { (_, action) ->
                Binding(action, (action as? GestureAction.Launch)?.key?.let { byKey[it] })
            },
        )
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

}
