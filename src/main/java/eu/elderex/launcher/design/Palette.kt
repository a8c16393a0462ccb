package eu.elderex.launcher.design

import androidx.compose.ui.graphics.Color

/** The semantic color roles the whole UI draws from. */
data class Palette(
    val accent: Color,
    val accentHover: Color,
    val accentActive: Color,
    val accentFg: Color,
    val gradientStart: Color,
    val gradientEnd: Color,
    val secondaryGradientStart: Color,
    val secondaryGradientEnd: Color,
    val windowBg: Color,
    val viewBg: Color,
    val headerbarBg: Color,
    val headerbarFg: Color,
    val sidebarBg: Color,
    val cardBg: Color,
    val cardBgAlt: Color,
    val popoverBg: Color,
    val fg: Color,
    val dimFg: Color,
    val border: Color,
    val shade: Color,
    val success: Color,
    val warning: Color,
    val error: Color,
    val destructive: Color,
    val switchOff: Color,
) {
    /** Gradient stops, start then end, for building a Brush. */
    val gradient: List<Color> get() = listOf(gradientStart, gradientEnd)
}
