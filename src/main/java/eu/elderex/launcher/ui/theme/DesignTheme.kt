/*
 * Builds what the launcher's Material theme is made from: a colour scheme derived from one seed
 * colour, a shape set, and a type scale in a chosen font family. The colour scheme works in HSL.
 * It keeps the seed's hue, scales its saturation down for each palette, and gives each role a
 * lightness called its tone, from 0 to 100. Dark and light schemes draw on the same palettes with
 * mirrored tones; for example primary is tone 80 in dark and tone 40 in light. The shapes and the
 * typography only restyle Material's defaults.
 */
package eu.elderex.launcher.ui.theme

import android.content.Context
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.core.graphics.ColorUtils
import eu.elderex.launcher.design.Metrics
import eu.elderex.launcher.design.deviceHeadlineFont
import eu.elderex.launcher.design.outfitFont

/**
 * A light or dark Material scheme around the seed colour: every role takes the seed's hue, at the
 * lightness (tone) its role has in Material's tonal palettes; secondary is the seed desaturated,
 * tertiary the hue turned by 60 degrees, and the neutrals carry a trace of the hue.
 */
fun ncskColorSchemeOf(dark: Boolean, seedArgb: Int): ColorScheme {
    // colorToHSL fills the array with hue (0 to 360), saturation (0 to 1) and lightness (0 to 1).
    // The seed's own lightness is dropped, so only its hue and saturation carry into the scheme.
    val hsl = FloatArray(3)
    ColorUtils.colorToHSL(seedArgb, hsl)
    val hue = hsl[0]
    val sat = hsl[1]
    // tone / 100f becomes the HSL lightness, so tone 0 is black and tone 100 is white whatever the
    // hue. For seed 0xFF234F8C, hue is about 215 and saturation about 0.60, so primary(40) is
    // HSL(215, 0.60, 0.40).
    fun primary(tone: Int) = Color(ColorUtils.HSLToColor(floatArrayOf(hue, sat, tone / 100f)))
    // Dividing by 3 makes secondary a muted form of the primary hue: a saturation of 0.60 becomes
    // 0.20.
    fun secondary(tone: Int) = Color(ColorUtils.HSLToColor(floatArrayOf(hue, sat / 3f, tone / 100f)))
    // Adding 60 and taking the remainder keeps the hue within 0 to 360. A hue of 215 gives 275,
    // and a hue of 330 wraps to 30.
    fun tertiary(tone: Int) = Color(ColorUtils.HSLToColor(floatArrayOf((hue + 60f) % 360f, sat / 2f, tone / 100f)))
    // The neutrals keep only a trace of colour. With a seed saturation of 0.60, neutral uses 0.05
    // and neutralVariant uses 0.10.
    fun neutral(tone: Int) = Color(ColorUtils.HSLToColor(floatArrayOf(hue, sat / 12f, tone / 100f)))
    fun neutralVariant(tone: Int) = Color(ColorUtils.HSLToColor(floatArrayOf(hue, sat / 6f, tone / 100f)))
    // Each role and its on-role sit far apart in tone, such as 80 against 20, or a container at 30
    // against 90.
    return if (dark) {
        // Dark surface containers climb from tone 4 to tone 22 as they rise. Background and
        // surface share tone 6, the same as surfaceDim.
        darkColorScheme(
            primary = primary(80), onPrimary = primary(20),
            primaryContainer = primary(30), onPrimaryContainer = primary(90),
            inversePrimary = primary(40),
            secondary = secondary(80), onSecondary = secondary(20),
            secondaryContainer = secondary(30), onSecondaryContainer = secondary(90),
            tertiary = tertiary(80), onTertiary = tertiary(20),
            tertiaryContainer = tertiary(30), onTertiaryContainer = tertiary(90),
            background = neutral(6), onBackground = neutral(90),
            surface = neutral(6), onSurface = neutral(90),
            surfaceVariant = neutralVariant(30), onSurfaceVariant = neutralVariant(80),
            surfaceTint = primary(80),
            inverseSurface = neutral(90), inverseOnSurface = neutral(20),
            outline = neutralVariant(60), outlineVariant = neutralVariant(30),
            surfaceBright = neutral(24), surfaceDim = neutral(6),
            surfaceContainerLowest = neutral(4), surfaceContainerLow = neutral(10),
            surfaceContainer = neutral(12), surfaceContainerHigh = neutral(17),
            surfaceContainerHighest = neutral(22),
        )
    } else {
        // Light surface containers go the other way, from tone 100 for the lowest down to tone 90
        // for the highest. Background and surface share tone 98.
        lightColorScheme(
            primary = primary(40), onPrimary = primary(100),
            primaryContainer = primary(90), onPrimaryContainer = primary(10),
            inversePrimary = primary(80),
            secondary = secondary(40), onSecondary = secondary(100),
            secondaryContainer = secondary(90), onSecondaryContainer = secondary(10),
            tertiary = tertiary(40), onTertiary = tertiary(100),
            tertiaryContainer = tertiary(90), onTertiaryContainer = tertiary(10),
            background = neutral(98), onBackground = neutral(10),
            surface = neutral(98), onSurface = neutral(10),
            surfaceVariant = neutralVariant(90), onSurfaceVariant = neutralVariant(30),
            surfaceTint = primary(40),
            inverseSurface = neutral(20), inverseOnSurface = neutral(95),
            outline = neutralVariant(50), outlineVariant = neutralVariant(80),
            surfaceBright = neutral(98), surfaceDim = neutral(87),
            surfaceContainerLowest = neutral(100), surfaceContainerLow = neutral(96),
            surfaceContainer = neutral(94), surfaceContainerHigh = neutral(92),
            surfaceContainerHighest = neutral(90),
        )
    }
}

/** Every shape takes the design's 2dp corner (see [Metrics]). */
val designShapes = Shapes(
    extraSmall = RoundedCornerShape(Metrics.buttonRadius),
    small = RoundedCornerShape(Metrics.buttonRadius),
    medium = RoundedCornerShape(Metrics.cardRadius),
    large = RoundedCornerShape(Metrics.popoverRadius),
    extraLarge = RoundedCornerShape(Metrics.popoverRadius),
)

/**
 * Material's type scale in the chosen typeface: "system" is the device's headline font, "serif"
 * and "monospace" the generic families, and "outfit" (or anything else) the bundled Outfit.
 */
fun DesignTypography(typeface: String, context: Context): Typography {
    // The match is exact and case-sensitive, so "Serif" or an empty string falls through to the
    // bundled font.
    val family = when (typeface) {
        "system" -> deviceHeadlineFont(context)
        "serif" -> FontFamily.Serif
        "monospace" -> FontFamily.Monospace
        else -> outfitFont()
    }
    // Typography() supplies Material's default sizes, weights and spacing. Each of the fifteen
    // styles is copied with only its font family replaced.
    val base = Typography()
    return Typography(
        displayLarge = base.displayLarge.copy(fontFamily = family),
        displayMedium = base.displayMedium.copy(fontFamily = family),
        displaySmall = base.displaySmall.copy(fontFamily = family),
        headlineLarge = base.headlineLarge.copy(fontFamily = family),
        headlineMedium = base.headlineMedium.copy(fontFamily = family),
        headlineSmall = base.headlineSmall.copy(fontFamily = family),
        titleLarge = base.titleLarge.copy(fontFamily = family),
        titleMedium = base.titleMedium.copy(fontFamily = family),
        titleSmall = base.titleSmall.copy(fontFamily = family),
        bodyLarge = base.bodyLarge.copy(fontFamily = family),
        bodyMedium = base.bodyMedium.copy(fontFamily = family),
        bodySmall = base.bodySmall.copy(fontFamily = family),
        labelLarge = base.labelLarge.copy(fontFamily = family),
        labelMedium = base.labelMedium.copy(fontFamily = family),
        labelSmall = base.labelSmall.copy(fontFamily = family),
    )
}
