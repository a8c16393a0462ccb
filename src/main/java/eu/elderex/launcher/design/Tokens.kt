package eu.elderex.launcher.design

import androidx.compose.runtime.Composable

/**
 * Reading colors requires composition because it resolves localPalette at the call site.
 */
object Tokens {
    /** The active palette. */
    val colors: Palette @Composable get() = localPalette.current
}
