/*
 * Checks the colour rules without a UI. ncskColorSchemeOf is run for every Accent in light and
 * dark and judged by luminance thresholds and by hue. paletteOf is checked for how it maps a
 * scheme, four gradient stops and an optional muted colour into palette roles.
 */
package eu.elderex.launcher.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import eu.elderex.launcher.design.paletteOf
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

/** The rules the theme rests on: the seeded scheme and how a scheme becomes the design palette. */
@RunWith(RobolectricTestRunner::class)
class ThemeRulesTest {
    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun everyPresetAccentGivesReadableLightAndDarkSchemesInItsHue() {
        for (accent in Accent.entries) {
            val light = ncskColorSchemeOf(false, accent.swatchRgb)
            val dark = ncskColorSchemeOf(true, accent.swatchRgb)
            assertTrue(accent.name, light.background.luminance() > 0.8f && light.onSurface.luminance() < 0.1f)
            assertTrue(accent.name, dark.background.luminance() < 0.1f && dark.onSurface.luminance() > 0.6f)
            // In the light scheme, text on primary is at least 0.5 brighter than the primary, so
            // each accent's primary is dark enough for light text.
            assertTrue(accent.name, light.onPrimary.luminance() - light.primary.luminance() > 0.5f)
        }
        // A red seed gives a red primary, a blue one a blue primary.
        val red = ncskColorSchemeOf(false, Accent.Brick.swatchRgb).primary
        val blue = ncskColorSchemeOf(false, Accent.Ocean.swatchRgb).primary
        // Compares colour channels: the red primary's red is above its blue, and the blue
        // primary's blue is above its red.
        assertTrue(red.red > red.blue && blue.blue > blue.red)
    }

    @Test
    fun paletteTakesTheGradientStopsAndTheMutedColourIntoTheirRoles() {
        val scheme = ncskColorSchemeOf(false, Accent.Ocean.swatchRgb)
        val stops = listOf(Color.Red, Color.Green, Color.Blue, Color.Yellow)
        val muted = Color.Magenta
        // The arguments are the scheme, the dark flag, the four stops in order, then the muted
        // colour.
        val palette = paletteOf(scheme, false, stops[0], stops[1], stops[2], stops[3], muted)
        // The stops land in order on the primary gradient's start and end, then on the secondary
        // gradient's.
        assertEquals(stops, listOf(palette.gradientStart, palette.gradientEnd, palette.secondaryGradientStart, palette.secondaryGradientEnd))
        assertEquals(muted, palette.dimFg)
        assertEquals(scheme.primary, palette.accent)
        assertEquals(scheme.onSurface, palette.fg)
        // Without a muted colour the scheme's own one is used.
        assertEquals(scheme.onSurfaceVariant, paletteOf(scheme, false, stops[0], stops[1], stops[2], stops[3], null).dimFg)
    }
}
