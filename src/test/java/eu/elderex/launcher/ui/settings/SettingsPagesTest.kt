/*
 * Uses each settings page through SettingsScreens.run, which starts SettingsActivity with default
 * Settings, and taps controls by their visible labels. After each round it reads the stored
 * Settings to see what every control wrote, and after restart() checks that a fresh activity shows
 * the stored choices again. Other tests check the system intent a control starts, a browser picker
 * fed by a registered package manager entry, and the about page's version and licence text. Koin
 * is stopped after each test so the next test's application can start it.
 */
package eu.elderex.launcher.ui.settings

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import eu.elderex.launcher.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Each settings page's controls, used as a user would, write their settings and show them again. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SettingsPagesTest {
    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun appearanceControlsWriteTheirSettings() = SettingsScreens.run {
        open(R.string.settings_appearance)
        // A choice row opens its options on the first tap; the second tap picks one.
        tap(text(R.string.appearance_theme)); tap(text(R.string.appearance_theme_dark))
        tap(text(R.string.appearance_font)); tap("Serif")
        tap(text(R.string.appearance_home_background)); tap(text(R.string.appearance_background_glow))
        // A custom accent is applied from the picker; it turns the brand palette off so it shows.
        tap(text(R.string.appearance_accent)); tap(text(R.string.action_apply))
        // settings waits for the background writes, then reads the stored value.
        with(settings) {
            assertEquals(UiColorScheme.Dark, themeMode)
            assertEquals("serif", typeface)
            assertEquals("glow", canvasStyle)
            assertFalse(brandPalette)
        }

        // A new activity shows only what was stored, not state left on screen.
        restart()
        open(R.string.settings_appearance)
        for (shown in listOf(text(R.string.appearance_theme_dark), "Serif", text(R.string.appearance_background_glow))) {
            show(shown).assertExists()
        }
    }

    @Test
    fun homeScreenControlsWriteTheirSettingsAndLinkToTheCalendarPage() = SettingsScreens.run {
        open(R.string.settings_page_homescreen)
        tap(text(R.string.home_hide_status_bar))
        tap(text(R.string.home_hide_navigation_bar))
        // This page's background choice writes the same canvasStyle field as the appearance page's
        // glow option.
        tap(text(R.string.home_background)); tap(text(R.string.appearance_background_wallpaper))
        tap(text(R.string.home_weather_provider)); tap(text(R.string.weather_provider_openmeteo))
        with(settings) {
            assertTrue(hideStatusBar)
            assertTrue(hideNavigationBar)
            assertEquals("wallpaper", canvasStyle)
            assertEquals("openmeteo", weatherProvider)
        }

        // Media access opens the system page where the notification listener is allowed.
        tap(text(R.string.home_media_access))
        // The shadow application records the intent that the tap started.
        val started = shadowOf(ui.activity!!.application).nextStartedActivity
        assertEquals("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS", started.action)

        // The calendar entry leads to another page, where the status bar toggle no longer shows.
        tap(text(R.string.section_calendar))
        ui.onNodeWithText(text(R.string.home_hide_status_bar)).assertDoesNotExist()
        ui.onNodeWithText(text(R.string.section_calendar)).assertExists()
    }

    @Test
    fun searchControlsWriteTheirSettings() = SettingsScreens.run {
        open(R.string.settings_page_search)
        // These options start on under default Settings, so one tap each turns them off, as
        // asserted below.
        tap(text(R.string.search_open_keyboard))
        tap(text(R.string.search_launch_on_enter))
        tap("Frequent apps")
        tap("Wikipedia results")
        tap("Search engine")
        // The URL is padded with spaces, and \$ keeps a literal "${1}" in the text; the stored
        // value below has the spaces trimmed.
        ui.onNode(hasSetTextAction()).performTextReplacement("  https://search.example/?q=\${1}  ")
        tap("Save")
        with(settings) {
            assertFalse(searchShowKeyboard)
            assertFalse(searchEnterLaunches)
            assertFalse(quickApps)
            assertFalse(searchFilter.networkAllowed)
            assertEquals("https://search.example/?q=\${1}", webSearchUrl)
        }
        restart()
        open(R.string.settings_page_search)
        show("https://search.example/?q=\${1}").assertExists()
    }

    @Test
    fun theWebAppPickerListsBrowsersAndStoresTheChoice() = SettingsScreens.run {
        // A browser is registered with an https VIEW filter, so the picker lists it under its
        // label.
        val browser = ComponentName("org.fox.browser", "org.fox.browser.Main")
        val pm = shadowOf(context.packageManager)
        pm.addActivityIfNotPresent(browser).apply { nonLocalizedLabel = "Fox Browser"; applicationInfo.nonLocalizedLabel = "Fox Browser" }
        pm.addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("https") })

        open(R.string.settings_page_search)
        tap("Open results in")
        tap("Fox Browser")
        assertEquals("org.fox.browser", settings.searchAppPackage)
        ui.onNodeWithText("Fox Browser").assertExists()

        tap("Open results in")
        // Matched only inside the dialog, because the label may also appear elsewhere on the page.
        ui.onNode(hasText("Default browser") and hasAnyAncestor(isDialog())).performClick()
        // Choosing the default browser stores an empty package.
        assertEquals("", settings.searchAppPackage)
    }

    @Test
    fun aboutShowsTheVersionAndALicenceText() = SettingsScreens.run {
        // The page must show the installed versionName through the formatted about string.
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName!!
        assertTrue(version.isNotBlank())
        open(R.string.settings_page_about)
        show(text(R.string.preference_about_version, version)).assertExists()
        tap("KotlinX Serialization")
        // Matched as a substring, since the licence text is longer than this line.
        ui.onNodeWithText("TERMS AND CONDITIONS FOR USE", substring = true).assertExists()
    }
}
