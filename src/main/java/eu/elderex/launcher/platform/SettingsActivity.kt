/*
 * Hosts the settings screens in a single Compose navigation stack. The activity turns the action
 * of its launch intent, or of a re-delivered intent, into an optional starting route held in
 * Compose state. SettingsNavigation watches that route and replaces the back stack with it when it
 * is non-null. Around the stack it provides the wallpaper colors and the stack itself as
 * composition locals, applies the theme and the system bar icon style, and animates forward and
 * back moves with the depth transitions defined at the end.
 */
package eu.elderex.launcher.platform

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavEntry
import androidx.navigation3.runtime.NavKey
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.runtime.rememberNavBackStack
import androidx.navigation3.ui.NavDisplay
import eu.elderex.launcher.design.LayerHost
import eu.elderex.launcher.design.ProvideCompositionLocals
import eu.elderex.launcher.design.darkMode
import eu.elderex.launcher.design.navStack
import eu.elderex.launcher.design.wallpaper
import eu.elderex.launcher.settings.GestureSettingsScreen
import eu.elderex.launcher.settings.GesturesSettingsRoute
import eu.elderex.launcher.ui.settings.about.AboutSettingsRoute
import eu.elderex.launcher.ui.settings.about.AboutSettingsScreen
import eu.elderex.launcher.ui.settings.appearance.AppearanceSettingsRoute
import eu.elderex.launcher.ui.settings.appearance.AppearanceSettingsScreen
import eu.elderex.launcher.ui.settings.backup.BackupSettingsRoute
import eu.elderex.launcher.ui.settings.backup.BackupSettingsScreen
import eu.elderex.launcher.ui.settings.calendar.CalendarSettingsRoute
import eu.elderex.launcher.ui.settings.calendar.CalendarSettingsScreen
import eu.elderex.launcher.ui.settings.hidden.HiddenAppsSettingsRoute
import eu.elderex.launcher.ui.settings.hidden.HiddenAppsSettingsScreen
import eu.elderex.launcher.ui.settings.home.HomeSettingsRoute
import eu.elderex.launcher.ui.settings.home.HomeSettingsScreen
import eu.elderex.launcher.ui.settings.main.MainRoute
import eu.elderex.launcher.ui.settings.main.MainSettingsScreen
import eu.elderex.launcher.ui.settings.search.SearchSettingsRoute
import eu.elderex.launcher.ui.settings.search.SearchSettingsScreen
import eu.elderex.launcher.ui.theme.LauncherTheme
import eu.elderex.launcher.ui.theme.wallpaperColorsAsState

class SettingsActivity : AppCompatActivity() {

    /**
     * This is Compose state, so a value set in onNewIntent recomposes SettingsNavigation with the
     * new key without calling setContent again.
     */
    var openingRoute by mutableStateOf<NavKey?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // It is set before setContent, so the first composition already sees the requested route.
        openingRoute = routeFrom(intent)

        // Content draws behind the system bars, and the imePadding below handles the keyboard
        // inset.
        WindowCompat.enableEdgeToEdge(window)
        setContent { SettingsNavigation(openingRoute) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so that later reads of intent return it rather than the launch
        // intent.
        setIntent(intent)
        // Retarget the already-running screen to the requested route.
        openingRoute = routeFrom(intent)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // This runs each time the window regains focus, not only when it is first shown.
        if (hasFocus) requestPeakFrameRate()
    }

    /**
     * Only the backup and about actions map to a route. A null intent, a missing action or any
     * other action yields null, and that leaves the current stack untouched.
     */
    fun routeFrom(intent: Intent?): NavKey? {
        return when (intent?.action) {
            ACTION_BACKUP -> BackupSettingsRoute
            ACTION_ABOUT -> AboutSettingsRoute
            else -> null
        }
    }

    companion object {
        private const val ACTION_BACKUP = "eu.elderex.launcher.action.SETTINGS_BACKUP"
        private const val ACTION_ABOUT = "eu.elderex.launcher.action.SETTINGS_ABOUT"
    }
}

/**
 * Maps every settings route to its screen. An unknown route throws.
 */
fun settingsEntries(): (NavKey) -> NavEntry<NavKey> = entryProvider {
    entry<MainRoute> { MainSettingsScreen() }
    entry<AppearanceSettingsRoute> { AppearanceSettingsScreen() }
    entry<HomeSettingsRoute> { HomeSettingsScreen() }
    entry<SearchSettingsRoute> { SearchSettingsScreen() }
    entry<CalendarSettingsRoute> { CalendarSettingsScreen() }
    entry<GesturesSettingsRoute> { GestureSettingsScreen() }
    entry<BackupSettingsRoute> { BackupSettingsScreen() }
    entry<HiddenAppsSettingsRoute> { HiddenAppsSettingsScreen() }
    entry<AboutSettingsRoute> { AboutSettingsScreen() }
}

/**
 * The settings navigation host: a [NavDisplay] over a [NavBackStack] rooted at
 * [MainRoute]. A non-null [key] replaces the stack with that screen.
 */
@Composable
fun SettingsNavigation(key: NavKey?) {
    val activity = LocalActivity.current
    // The stack starts with MainRoute and is remembered across recompositions.
    val backStack = rememberNavBackStack(MainRoute)

    // The effect is keyed on the route, so it runs again only when the route differs from the
    // previous one, and the same action delivered twice in a row does not reset the stack. For
    // example, an ACTION_BACKUP intent leaves the stack holding only BackupSettingsRoute, so Back
    // from there finishes the activity instead of returning to MainRoute.
    LaunchedEffect(key) {
        if (key != null) {
            // The stack is cleared first so that the requested screen becomes its only entry.
            backStack.clear()
            backStack.add(key)
        }
    }

    // Resolve the wallpaper colors and provide them so every settings screen
    // inherits the wallpaper-matched theme.
    val wallpaperColors = wallpaperColorsAsState()

    // Screens reach this back stack through navStack rather than through parameters.
    CompositionLocalProvider(
        wallpaper provides wallpaperColors.value,
        navStack provides backStack,
    ) {
        ProvideCompositionLocals {
            LauncherTheme {
                // Match the system bar icons to the interface darkness.
                SystemBarAppearance(dark = darkMode.current)

                // The host keeps its content clear of the keyboard.
                LayerHost(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.surfaceContainer)
                        .imePadding(),
                ) {
                    // Back pops one entry while more than one remains, and on the last entry it
                    // finishes the activity; with no activity available it does nothing. Pushes
                    // run forwardIn with forwardOut, and pops run backIn with backOut.
                    NavDisplay(
                        backStack = backStack,
                        onBack = {
                            if (backStack.size > 1) backStack.removeLastOrNull()
                            else activity?.finish()
                        },
                        transitionSpec = { forwardIn() togetherWith forwardOut() },
                        popTransitionSpec = { backIn() togetherWith backOut() },
                        entryProvider = settingsEntries(),
                    )
                }
            }
        }
    }
}

/**
 * Uses light system bar icons when [dark] is false and dark ones when it is true.
 */
@Composable
private fun SystemBarAppearance(dark: Boolean) {
    val activity = LocalActivity.current
    val view = LocalView.current
    val window = activity?.window

    // The effect restarts whenever dark, the window or the view changes. It reads the window from
    // the activity again inside the effect and does nothing while that window is null. Both bars
    // get the same value, the negation of dark.
    LaunchedEffect(dark, window, view) {
        val currentWindow = activity?.window
        if (currentWindow != null) {
            val controller = WindowInsetsControllerCompat(currentWindow, view)
            controller.isAppearanceLightStatusBars = !dark
            controller.isAppearanceLightNavigationBars = !dark
        }
    }
}

/**
 * Forward pages scale up from depth, slide up slightly and fade in after an 85ms delay
 * on CubicBezier(.16,1,.3,1). Backward pages wait 80ms, settle from a slightly larger
 * scale and from above, and fade in faster.
 */
private val DepthOutEasing = CubicBezierEasing(0.16f, 1f, 0.3f, 1f)

/**
 * The page starts 7% smaller and shifted down by one eighteenth of its height, about 100 px on an
 * 1800 px page. The fade ends at 305 ms, 40 ms before the scale and slide finish at 345 ms.
 */
private fun forwardIn(): EnterTransition =
    scaleIn(tween(260, 85, DepthOutEasing), initialScale = 0.93f) +
        slideInVertically(tween(260, 85, DepthOutEasing)) { it / 18 } +
        fadeIn(tween(220, 85, DepthOutEasing))

/**
 * There is no delay, so the old page has faded out by 110 ms, only 25 ms after the incoming page
 * starts at 85 ms.
 */
private fun forwardOut(): ExitTransition =
    fadeOut(tween(110, easing = FastOutLinearInEasing)) +
        scaleOut(tween(120, easing = FastOutLinearInEasing), targetScale = .96f)

/**
 * The page starts 4% larger and shifted up by one twenty-second of its height, 80 px on a 1760 px
 * page. The fade is done at 290 ms, and the scale and slide end at 330 ms.
 */
private fun backIn(): EnterTransition =
    scaleIn(tween(250, 80, DepthOutEasing), initialScale = 1.04f) +
        slideInVertically(tween(250, 80, DepthOutEasing)) { -it / 22 } +
        fadeIn(tween(210, 80, DepthOutEasing))

/**
 * The timing matches forwardOut, but the page shrinks further, to 94%, so a popped page recedes
 * more than a covered one.
 */
private fun backOut(): ExitTransition =
    fadeOut(tween(110, easing = FastOutLinearInEasing)) +
        scaleOut(tween(120, easing = FastOutLinearInEasing), targetScale = .94f)
