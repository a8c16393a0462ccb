package eu.elderex.launcher.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf

// Opacity multipliers for the backdrop, panels and raised panels.
data class TransparencyScheme(
    val backdrop: Float = 1f,
    val panel: Float = 1f,
    val raisedPanel: Float = 1f,
)

/** Panels drawn at full opacity. */
val defaultTransparencyScheme = TransparencyScheme()

val localTransparencyScheme = staticCompositionLocalOf { defaultTransparencyScheme }

/** The transparency scheme LauncherTheme provides. */
val MaterialTheme.transparency: TransparencyScheme
    @Composable @ReadOnlyComposable get() = localTransparencyScheme.current
