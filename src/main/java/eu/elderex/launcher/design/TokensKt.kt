/*
 * Supplies the launcher's color palette to Compose code. paletteOf maps a Material 3 ColorScheme
 * onto each palette role and takes the gradients and an optional muted foreground from the caller.
 * It derives the hover and pressed accents by blending primary toward onSurface, more strongly in
 * dark mode, and keeps success and warning fixed. Composables read the palette and a card shadow
 * strength through static composition locals.
 */
package eu.elderex.launcher.design

import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Fixed light colors used only as the default of localPalette, when no provider is in scope;
 * paletteOf builds palettes from a ColorScheme instead.
 */
private val LightPalette = Palette(
    accent = Color(0xFF234F8C),
    accentHover = Color(0xFF1E447A),
    accentActive = Color(0xFF173663),
    accentFg = Color(0xFFFFFFFF),
    gradientStart = Color(0xFF4E7DB3),
    gradientEnd = Color(0xFF1E447A),
    secondaryGradientStart = Color(0xFFE3EAF4),
    secondaryGradientEnd = Color(0xFFD6E1F0),
    windowBg = Color(0xFFEDF2F9),
    viewBg = Color(0xFFFFFFFF),
    cardBg = Color(0xFFFFFFFF),
    headerbarFg = Color(0xFF0D1522),
    cardBgAlt = Color(0xFFE3EAF4),
    popoverBg = Color(0xFFFFFFFF),
    sidebarBg = Color(0xFFF4F7FB),
    headerbarBg = Color(0xFFFFFFFF),
    fg = Color(0xFF0D1522),
    dimFg = Color(0xFF647792),
    border = Color(0x160F172A),
    shade = Color(0x140A162A),
    success = Color(0xFF2E8B63),
    warning = Color(0xFFC98A2C),
    error = Color(0xFFC84B46),
    destructive = Color(0xFFC84B46),
    switchOff = Color(0xFFD6E1F0),
)

/**
 * Being static, a newly provided palette recomposes everything inside the provider's content
 * rather than only the places that read it.
 */
val localPalette: ProvidableCompositionLocal<Palette> = staticCompositionLocalOf { LightPalette }

/**
 * Reads as 1f wherever no provider sets it; also static, so changing the provided value recomposes
 * the whole subtree beneath that provider.
 */
val LocalCardShadowStrength: ProvidableCompositionLocal<Float> = staticCompositionLocalOf { 1f }

// Maps an M3 [ColorScheme] onto a [Palette].
fun paletteOf(
    scheme: ColorScheme,
    isDark: Boolean,
    gradientStart: Color,
    gradientEnd: Color,
    secondaryGradientStart: Color,
    secondaryGradientEnd: Color,
    muted: Color?,
): Palette = Palette(
    accent = scheme.primary,
    accentHover = scheme.primary.blendTo(scheme.onSurface, if (isDark) 0.10f else 0.08f),
    accentActive = scheme.primary.blendTo(scheme.onSurface, if (isDark) 0.18f else 0.16f),
    accentFg = scheme.onPrimary,
    gradientStart = gradientStart,
    gradientEnd = gradientEnd,
    secondaryGradientStart = secondaryGradientStart,
    secondaryGradientEnd = secondaryGradientEnd,
    windowBg = scheme.background,
    viewBg = scheme.surface,
    cardBg = scheme.surface,
    headerbarFg = scheme.onSurface,
    cardBgAlt = scheme.surfaceContainer,
    popoverBg = scheme.surface,
    sidebarBg = scheme.surfaceContainer,
    headerbarBg = scheme.surface,
    fg = scheme.onSurface,
    dimFg = muted ?: scheme.onSurfaceVariant,
    border = scheme.outlineVariant,
    shade = Color.Black.copy(alpha = 0.08f),
    success = Color(0xFF2E8B63),
    warning = Color(0xFFC98A2C),
    error = scheme.error,
    destructive = scheme.error,
    switchOff = scheme.surfaceContainerHighest,
)
