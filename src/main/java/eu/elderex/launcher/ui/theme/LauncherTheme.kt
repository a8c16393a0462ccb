/*
 * Builds the launcher's Material theme from settings read through SettingsStore. Each setting is
 * collected as Compose state, with a default in use until the store emits, so any later change
 * recomposes the theme. The dark flag and the brand-palette switch choose the seed color and the
 * gradient stops. These feed both the Material color scheme and a custom palette, which is
 * provided to all content together with dark mode and transparency.
 */
package eu.elderex.launcher.ui.theme

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.MaterialExpressiveTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalContext
import eu.elderex.launcher.design.darkMode
import eu.elderex.launcher.design.localPalette
import eu.elderex.launcher.design.paletteOf
import eu.elderex.launcher.ui.settings.SettingsStore
import eu.elderex.launcher.ui.settings.UiColorScheme
import org.koin.compose.currentKoinScope

@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
internal fun LauncherTheme(content: @Composable () -> Unit) {
    val koinScope = currentKoinScope()
    // The store is looked up once per Koin scope and reused across recompositions.
    val store = remember(koinScope) { koinScope.get<SettingsStore>() }
    val context = LocalContext.current
    val themeMode by remember { store.observe { it.themeMode } }.collectAsState(UiColorScheme.System)
    // Dark forces dark and System follows the device setting; any other value gives a light theme.
    val dark = when (themeMode) {
        UiColorScheme.Dark -> true
        UiColorScheme.System -> isSystemInDarkTheme()
        else -> false
    }
    // Brand palette defaults to on, so the fixed brand colors apply until the stored value
    // arrives.
    val brandPalette by remember { store.observe { it.brandPalette } }.collectAsState(true)
    val accent by remember { store.observe { it.accentColor } }.collectAsState(0xFF234F8C.toInt())
    val gradientFrom by remember { store.observe { it.gradientFrom } }.collectAsState(0xFF4E7DB3.toInt())
    val gradientTo by remember { store.observe { it.gradientTo } }.collectAsState(0xFF1E447A.toInt())
    val mutedColor by remember { store.observe { it.mutedColor } }.collectAsState(0xFF647792.toInt())
    val typeface by remember { store.observe { it.typeface } }.collectAsState("outfit")

    // For example, brand on in dark mode seeds with 0xFF6F9DD1, while brand off uses the stored
    // accent whether or not the theme is dark.
    val accentSeed = when {
        brandPalette && dark -> 0xFF6F9DD1.toInt()
        brandPalette -> 0xFF234F8C.toInt()
        else -> accent
    }
    // The brand palette uses fixed gradient stops; otherwise the user's gradient colors are
    // used, with the lighter stops lifted toward white and the muted color set when given.
    val gradientStart = if (brandPalette) { if (dark) Color(0xFF7AA6D6) else Color(0xFF4E7DB3) } else Color(gradientFrom)
    val gradientEnd = if (brandPalette) { if (dark) Color(0xFF4376B8) else Color(0xFF1E447A) } else Color(gradientTo)
    // The lerp fraction is how far to move from white toward the gradient color: 0.40 keeps the
    // start mostly white, and 0.55 leaves the end closer to its own color.
    val secondaryGradientStart = if (brandPalette) { if (dark) Color(0xFFC8DCF2) else Color(0xFF4E7DB3) } else lerp(Color.White, gradientStart, 0.40f)
    val secondaryGradientEnd = if (brandPalette) { if (dark) Color(0xFF7AA6D6) else Color(0xFF1E447A) } else lerp(Color.White, gradientEnd, 0.55f)
    val muted = if (brandPalette) null else Color(mutedColor)

    // The muted color overrides only onSurfaceVariant, and only when the brand palette is off.
    val scheme = ncskColorSchemeOf(dark, accentSeed).let { base ->
        if (muted != null) base.copy(onSurfaceVariant = muted) else base
    }
    // These locals wrap MaterialExpressiveTheme, so everything inside it can read the dark flag,
    // the full-opacity transparency and the derived palette.
    CompositionLocalProvider(
        darkMode provides dark,
        localTransparencyScheme provides defaultTransparencyScheme,
        localPalette provides paletteOf(
            scheme,
            dark,
            gradientStart,
            gradientEnd,
            secondaryGradientStart,
            secondaryGradientEnd,
            muted,
        ),
    ) {
        MaterialExpressiveTheme(
            colorScheme = scheme,
            shapes = designShapes,
            typography = remember(typeface, context) {
                // The typography is rebuilt only when the typeface name or the context changes.
                DesignTypography(typeface, context)
            },
        ) {
            // Replaces the platform's default press indication with a no-op.
            CompositionLocalProvider(LocalIndication provides NoIndication) {
                // Clickables in the content that take the default indication show no ripple or
                // press highlight.
                content()
            }
        }
    }
}
