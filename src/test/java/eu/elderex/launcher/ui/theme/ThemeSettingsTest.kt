/*
 * Each test stores Settings in the SettingsStore that Koin holds, composes LauncherTheme in a
 * fresh ComponentActivity, and reads back what the theme provides as a Seen. The store is updated
 * before composing, and its flow arrives later, so themed pumps the main looper through settle
 * before taking the last captured values. The final test instead starts SettingsActivity, draws
 * its window into a bitmap and measures one pixel's luminance.
 */
package eu.elderex.launcher.ui.theme

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontFamily
import eu.elderex.launcher.design.Tokens
import eu.elderex.launcher.design.darkMode
import eu.elderex.launcher.platform.SettingsActivity
import eu.elderex.launcher.ui.settings.Settings
import eu.elderex.launcher.ui.settings.SettingsStore
import eu.elderex.launcher.ui.settings.UiColorScheme
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The appearance settings, stored as the settings screen stores them, as LauncherTheme shows them. */
@RunWith(RobolectricTestRunner::class)
class ThemeSettingsTest {
    /** What a screen inside LauncherTheme reads. */
    data class Seen(
        val dark: Boolean,
        val background: Color,
        val primary: Color,
        val family: FontFamily?,
        val border: Color,
        val error: Color,
        val outlineVariant: Color,
    )

    @After
    fun tearDown() {
        stopKoin()
    }

    /**
     * GlobalContext.get() throws unless Koin is started, so this works only while Koin runs.
     */
    private fun store(): SettingsStore = GlobalContext.get().get()

    /** Lets the settings flow reach the composition. */
    private fun settle() = repeat(60) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(25)
    }

    /** Stores [settings] and composes LauncherTheme in a fresh activity, returning what it provides. */
    private fun themed(settings: Settings): Seen {
        // The lambda ignores the stored value, so every field not set in settings takes the
        // Settings default.
        runBlocking { store().update { settings } }
        var seen: Seen? = null
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            LauncherTheme {
                // seen is reassigned on every recomposition, so after settle it holds the values
                // from the latest settings.
                seen = Seen(
                    darkMode.current,
                    MaterialTheme.colorScheme.background,
                    MaterialTheme.colorScheme.primary,
                    MaterialTheme.typography.bodyLarge.fontFamily,
                    Tokens.colors.border,
                    MaterialTheme.colorScheme.error,
                    MaterialTheme.colorScheme.outlineVariant,
                )
            }
        }
        settle()
        // Fails with a NullPointerException if LauncherTheme never composed its content.
        return seen!!
    }

    @Test
    fun themeModeChoosesLightOrDarkAndSystemFollowsTheDevice() {
        val light = themed(Settings(themeMode = UiColorScheme.Light))
        assertFalse(light.dark)
        assertTrue(light.background.luminance() > 0.5f)

        val dark = themed(Settings(themeMode = UiColorScheme.Dark))
        assertTrue(dark.dark)
        assertTrue(dark.background.luminance() < 0.5f)

        // Adds the night qualifier to the device configuration, and System mode must follow it;
        // +notnight turns it off again for the second check.
        RuntimeEnvironment.setQualifiers("+night")
        assertTrue(themed(Settings(themeMode = UiColorScheme.System)).dark)
        RuntimeEnvironment.setQualifiers("+notnight")
        assertFalse(themed(Settings(themeMode = UiColorScheme.System)).dark)
    }

    @Test
    fun accentColoursThePrimaryOnlyWithTheBrandPaletteOff() {
        val ocean = Accent.Ocean.swatchRgb
        val forest = Accent.Forest.swatchRgb
        val oceanPrimary = themed(Settings(themeMode = UiColorScheme.Light, brandPalette = false, accentColor = ocean)).primary
        val forestPrimary = themed(Settings(themeMode = UiColorScheme.Light, brandPalette = false, accentColor = forest)).primary
        assertNotEquals(oceanPrimary, forestPrimary)
        // The brand palette ignores the picked accent.
        assertEquals(
            themed(Settings(themeMode = UiColorScheme.Light, brandPalette = true, accentColor = forest)).primary,
            oceanPrimary,
        )
    }

    @Test
    fun eachTypefaceSetsItsOwnFontFamily() {
        val families = listOf("outfit", "system", "serif", "monospace").map {
            themed(Settings(typeface = it)).family
        }
        // Four keys give four distinct families; outfit and system are checked only for being
        // distinct.
        assertEquals(4, families.toSet().size)
        assertEquals(FontFamily.Serif, families[2])
        assertEquals(FontFamily.Monospace, families[3])
    }

    @Test
    fun dividersUseTheHairlineBorderNotTheErrorRed() {
        for (mode in listOf(UiColorScheme.Light, UiColorScheme.Dark)) {
            val seen = themed(Settings(themeMode = mode))
            // In both modes, the border token equals the scheme's outlineVariant and differs from
            // the error colour.
            assertEquals(seen.outlineVariant, seen.border)
            assertNotEquals(seen.error, seen.border)
        }
    }

    /** The settings page's background pixel, drawn as the user sees it. */
    private fun settingsBackground(mode: UiColorScheme): Float {
        // Stores only the theme mode, then opens the real SettingsActivity and waits for the flow,
        // as themed does.
        runBlocking { store().update { Settings(themeMode = mode) } }
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settle()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Samples the horizontal centre, one twentieth of the height above the bottom edge: for a
        // view 800 px tall, y = 800 - 40 = 760.
        return Color(bitmap.getPixel(view.width / 2, view.height - view.height / 20)).luminance()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun settingsScreenTakesTheThemeModesColours() {
        assertTrue(settingsBackground(UiColorScheme.Light) > 0.5f)
        assertTrue(settingsBackground(UiColorScheme.Dark) < 0.5f)
    }
}
