/*
 * Declares the composition locals for display size, navigation back stack, launcher settings,
 * calendars and theme, each with a fallback default, and ProvideCompositionLocals wraps content in
 * the current-time and settings providers.
 */
package eu.elderex.launcher.design

import android.icu.util.Calendar
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.geometry.Size
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey
import eu.elderex.launcher.settings.ProvideSettings
import eu.elderex.launcher.ui.settings.HomeGrid
import eu.elderex.launcher.ui.settings.MeasurementSystem
import eu.elderex.launcher.ui.settings.TimeFormat
import eu.elderex.launcher.ui.theme.WallpaperColors

/**
 * Defaults to Size.Zero, so any reader outside a provider sees zero width and height.
 */
val DisplaySize =
    compositionLocalOf<Size> { Size.Zero }

/**
 * Has no usable default: reading it without a provider throws at once.
 */
val navStack =
    staticCompositionLocalOf<NavBackStack<NavKey>> { error("No back stack provided") }

val favoritesEnabled =
    compositionLocalOf { true }

val showAppDetails =
    compositionLocalOf { false }

val grid =
    compositionLocalOf { HomeGrid() }

val iconShadow =
    compositionLocalOf { true }

val timeFormatSetting =
    staticCompositionLocalOf { TimeFormat.TwentyFourHour }

val measurementSetting =
    staticCompositionLocalOf { MeasurementSystem.Metric }

/**
 * The default is a two-element list of nulls, so indices 0 and 1 exist even when nothing is
 * provided.
 */
val calendars =
    staticCompositionLocalOf<List<Calendar?>> { listOf(null, null) }

val calendarIds =
    staticCompositionLocalOf<List<String?>> { listOf(null, null) }

val darkMode =
    compositionLocalOf { false }

val Snackbar =
    compositionLocalOf { SnackbarHostState() }

val wallpaper =
    compositionLocalOf { WallpaperColors() }

val DarkTextOnWallpaper =
    compositionLocalOf { false }

@Composable
fun ProvideCompositionLocals(
    content: @Composable () -> Unit
) {
    // Time is provided outermost, so the settings provider and the content can both read it.
    ProvideCurrentTime {
        ProvideSettings {
            content()
        }
    }
}
