package eu.elderex.launcher.platform

import android.content.Intent
import androidx.compose.ui.test.AndroidComposeUiTest
import androidx.compose.ui.test.AndroidComposeUiTestEnvironment
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runAndroidComposeUiTest
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import eu.elderex.launcher.R
import org.junit.After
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

    private val context get() = ApplicationProvider.getApplicationContext<android.content.Context>()
    private fun text(id: Int) = context.getString(id)

    /** Each main-page entry and a line only its page shows. */
    private val pages = listOf(
        R.string.settings_appearance to R.string.appearance_theme,
        R.string.settings_page_homescreen to R.string.home_background,
        R.string.settings_page_search to R.string.search_open_keyboard,
        R.string.settings_page_gestures to R.string.preference_gesture_double_tap,
        R.string.settings_hidden_apps to R.string.settings_hidden_apps,
        R.string.settings_page_backup to R.string.preference_restore,
        R.string.settings_page_about to R.string.preference_about_source_code,
    )

    @Test
    fun theMainPageOpensEveryPageAndBackReturnsToIt() = runAndroidComposeUiTest<SettingsActivity> {
        for ((entry, marker) in pages) {
            onNodeWithText(text(entry)).performScrollTo().performClick()
            waitForIdle()
            onNodeWithText(text(marker)).assertExists()
            onNodeWithText(text(R.string.settings_gestures_summary)).assertDoesNotExist()

            runOnUiThread { activity!!.onBackPressedDispatcher.onBackPressed() }
            waitForIdle()
            onNodeWithText(text(R.string.settings_gestures_summary)).assertExists()
        }
    }

    /** Starts SettingsActivity with [action], as another app or the launcher would. */
    private fun launched(action: String, block: AndroidComposeUiTest<SettingsActivity>.() -> Unit) {
        var scenario: ActivityScenario<SettingsActivity>? = null
        val environment = AndroidComposeUiTestEnvironment {
            var activity: SettingsActivity? = null
            scenario!!.onActivity { activity = it }
            activity!!
        }
        try {
            environment.runTest {
                scenario = ActivityScenario.launch(Intent(context, SettingsActivity::class.java).setAction(action))
                block()
            }
        } finally {
            scenario?.close()
        }
    }

    @Test
    fun theBackupActionOpensTheBackupPage() = launched("eu.elderex.launcher.action.SETTINGS_BACKUP") {
        onNodeWithText(text(R.string.preference_restore)).assertExists()
        onNodeWithText(text(R.string.settings_gestures_summary)).assertDoesNotExist()
    }

    @Test
    fun theAboutActionOpensTheAboutPageAndBackLeavesSettings() = launched("eu.elderex.launcher.action.SETTINGS_ABOUT") {
        onNodeWithText(text(R.string.preference_about_source_code)).assertExists()
        runOnUiThread { activity!!.onBackPressedDispatcher.onBackPressed() }
        waitForIdle()
        assert(activity!!.isFinishing)
    }
}
