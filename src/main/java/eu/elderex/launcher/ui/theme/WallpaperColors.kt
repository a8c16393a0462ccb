package eu.elderex.launcher.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Seed colors extracted from the current wallpaper. Secondary and tertiary colors are
 * nullable because the platform may not provide them (see [fromPlatformType]).
 */
data class WallpaperColors(
    val dominant: Color = Color(0xFF234F8C),
    val accent: Color? = null,
    val accentAlt: Color? = null,
    val hintBits: Int = 0,
) {
    /**
     * False unless the dark-text hint bit is set, including for the default of zero bits.
     */
    val supportsDarkText: Boolean get() = (hintBits and android.app.WallpaperColors.HINT_SUPPORTS_DARK_TEXT) != 0

    companion object {
        /** Maps the platform type directly; secondary and tertiary colors may be absent. */
        fun fromPlatformType(colors: android.app.WallpaperColors) = WallpaperColors(
            dominant = Color(colors.primaryColor.toArgb()),
            accent = colors.secondaryColor?.let { Color(it.toArgb()) },
            accentAlt = colors.tertiaryColor?.let { Color(it.toArgb()) },
            hintBits = colors.colorHints,
        )
    }
}
