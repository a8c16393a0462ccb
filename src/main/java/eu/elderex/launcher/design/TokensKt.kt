package eu.elderex.launcher.design

import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Fixed light colors used only as the default of LocalPalette, when no provider is in scope;
 * paletteOf builds palettes from a ColorScheme instead.
 */
private val LightPalette = Palette(
    accent = Color(0xFF234F8C),
    accentSoft = Color(0xFF1E447A),
    accentFocus = Color(0xFF173663),
    textOnAccent = Color(0xFFFFFFFF),
    electric = Color(0xFF4E7DB3),
    orange = Color(0xFF1E447A),
    green = Color(0xFFE3EAF4),
    red = Color(0xFFD6E1F0),
    bgDeep = Color(0xFFEDF2F9),
    bgCanvas = Color(0xFFFFFFFF),
    surfaceCard = Color(0xFFFFFFFF),
    cardInk = Color(0xFF0D1522),
    cardField = Color(0xFFE3EAF4),
    searchInk = Color(0xFFFFFFFF),
    dockInk = Color(0xFFF4F7FB),
    dockField = Color(0xFFFFFFFF),
    textPrimary = Color(0xFF0D1522),
    textSecondary = Color(0xFF647792),
    highlight = Color(0x160F172A),
    scrim = Color(0x140A162A),
    wallFallbackA = Color(0xFF2E8B63),
    wallFallbackB = Color(0xFFC98A2C),
    border = Color(0xFFC84B46),
    danger = Color(0xFFC84B46),
    glass = Color(0xFFD6E1F0),
)

/**
 * A static local does not track individual readers, so providing a new palette recomposes the
 * whole subtree below the provider.
 */
val LocalPalette: ProvidableCompositionLocal<Palette> = staticCompositionLocalOf { LightPalette }

/**
 * Without a provider, card shadows render at full strength (1f).
 */
val LocalCardShadowStrength: ProvidableCompositionLocal<Float> = staticCompositionLocalOf { 1f }

// Maps an M3 [ColorScheme] onto a [Palette].
fun paletteOf(
    scheme: ColorScheme,
    isDark: Boolean,
    electric: Color,
    orange: Color,
    green: Color,
    red: Color,
    onWallpaper: Color?,
): Palette = Palette(
    accent = scheme.primary,
    accentSoft = scheme.primary.blendTo(scheme.onSurface, if (isDark) 0.10f else 0.08f),
    accentFocus = scheme.primary.blendTo(scheme.onSurface, if (isDark) 0.18f else 0.16f),
    textOnAccent = scheme.onPrimary,
    electric = electric,
    orange = orange,
    green = green,
    red = red,
    bgDeep = scheme.background,
    bgCanvas = scheme.surface,
    surfaceCard = scheme.surface,
    cardInk = scheme.onSurface,
    cardField = scheme.surfaceContainer,
    searchInk = scheme.surface,
    dockInk = scheme.surfaceContainer,
    dockField = scheme.surface,
    textPrimary = scheme.onSurface,
    textSecondary = onWallpaper ?: scheme.onSurfaceVariant,
    highlight = scheme.outlineVariant,
    scrim = Color.Black.copy(alpha = 0.08f),
    wallFallbackA = Color(0xFF2E8B63),
    wallFallbackB = Color(0xFFC98A2C),
    border = scheme.error,
    danger = scheme.error,
    glass = scheme.surfaceContainerHighest,
)
