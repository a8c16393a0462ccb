/*
 * Walks the settings screens the way a user would. Every main-page entry opens a page showing its
 * marker text, and back returns to the main page. Two intent actions open the backup and about
 * pages directly. The gestures summary line marks the main page, because only that page shows it.
 */
package eu.elderex.launcher.platform

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import eu.elderex.launcher.R
import eu.elderex.launcher.ui.settings.SettingsScreens
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

/** Settings as a user finds it: the main page, its entries, back, and the two deep links. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SettingsNavigationTest {
    @After
    fun tearDown() {
        stopKoin()
    }

    /** Each main-page entry and a line only its page shows. */
    private val pages = listOf(
        R.string.settings_appearance to R.string.appearance_theme,
        R.string.settings_page_homescreen to R.string.home_background,
        R.string.settings_page_search to R.string.search_open_keyboard,
        R.string.settings_page_gestures to R.string.preference_gesture_swipe_up,
        R.string.settings_hidden_apps to R.string.settings_hidden_apps,
        R.string.settings_page_backup to R.string.preference_restore,
        R.string.settings_page_about to R.string.preference_about_source_code,
    )

    @Test
    fun theMainPageOpensEveryPageAndBackReturnsToIt() = SettingsScreens.run {
        for ((entry, marker) in pages) {
            open(entry)
            show(text(marker)).assertExists()
            // Proves the main page was left, not only that the marker text exists somewhere.
            ui.onNodeWithText(text(R.string.settings_gestures_summary)).assertDoesNotExist()
            back()
            show(text(R.string.settings_gestures_summary)).assertExists()
        }
    }

    @Test
    fun theBackupActionOpensTheBackupPage() = SettingsScreens.run("eu.elderex.launcher.action.SETTINGS_BACKUP") {
        show(text(R.string.preference_restore)).assertExists()
        ui.onNodeWithText(text(R.string.settings_gestures_summary)).assertDoesNotExist()
    }

    @Test
    fun theAboutActionOpensTheAboutPageAndBackLeavesSettings() = SettingsScreens.run("eu.elderex.launcher.action.SETTINGS_ABOUT") {
        show(text(R.string.preference_about_source_code)).assertExists()
        back()
        // Back from a page opened by its action finishes the activity instead of showing the main
        // page.
        assertTrue(ui.activity!!.isFinishing)
    }
}
