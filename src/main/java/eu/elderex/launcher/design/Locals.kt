package eu.elderex.launcher.design

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.geometry.Size
import androidx.navigation3.runtime.NavBackStack
import eu.elderex.launcher.settings.ProvideSettings
import eu.elderex.launcher.ui.settings.HomeGrid
import eu.elderex.launcher.ui.settings.MeasurementSystem
import eu.elderex.launcher.ui.settings.TimeFormat
import eu.elderex.launcher.ui.theme.WallpaperColors

val DisplaySize =
    compositionLocalOf<Size> { Size.Zero }

/**
 * Has no fallback: reading this outside a provider throws, so a back stack must be provided above
 * every reader.
 */
val NavStack =
    staticCompositionLocalOf<NavBackStack<*>> { error("No back stack provided") }

val FavoritesEnabled =
    compositionLocalOf { true }

val ShowAppDetails =
    compositionLocalOf { false }

val Grid =
    compositionLocalOf { HomeGrid() }

val IconShadow =
    compositionLocalOf { true }

/**
 * A change to a static local recomposes the whole provided subtree instead of only its readers.
 */
val TimeFormatSetting =
    staticCompositionLocalOf { TimeFormat.TwentyFourHour }

val MeasurementSetting =
    staticCompositionLocalOf { MeasurementSystem.Metric }

/**
 * The default holds two unset entries, so index 0 and 1 can be read even without a provider.
 */
val Calendars =
    staticCompositionLocalOf<List<Long?>> { listOf(null, null) }

val CalendarIds =
    staticCompositionLocalOf<List<Long?>> { listOf(null, null) }

val DarkMode =
    compositionLocalOf { false }

val Snackbar =
    compositionLocalOf { SnackbarHostState() }

val Wallpaper =
    compositionLocalOf { WallpaperColors() }

val DarkTextOnWallpaper =
    compositionLocalOf { false }

@Composable
fun ProvideCompositionLocals(
    content: @Composable () -> Unit
) {
    // Content is nested inside both providers, so it can read what they supply.
    ProvideCurrentTime {
        ProvideSettings {
            content()
        }
    }
}
