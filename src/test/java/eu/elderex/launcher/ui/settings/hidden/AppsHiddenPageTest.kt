package eu.elderex.launcher.ui.settings.hidden

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runAndroidComposeUiTest
import eu.elderex.launcher.platform.SettingsActivity
import eu.elderex.launcher.ui.launcher.apps.AppRegistry
import eu.elderex.launcher.ui.launcher.apps.AppVisibility
import eu.elderex.launcher.ui.launcher.apps.AppsTestKit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

/** The hidden-apps settings page lists what the app menu hid and brings it back. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AppsHiddenPageTest {
    @Before
    fun setUp() {
        AppsTestKit.fresh()
        AppsTestKit.installApp()
        AppsTestKit.installApp("Camera", "com.example.camera")
    }

    @After
    fun tearDown() = stopKoin()

    @Test
    fun listsHiddenAppsAndBringsThemBack() = runAndroidComposeUiTest<SettingsActivity> {
        val mail = AppsTestKit.entry()
        AppRegistry.overrides().setVisibility(mail.key, AppVisibility.Hidden)
        AppRegistry.overrides().setVisibility(AppsTestKit.entry("com.example.camera").key, AppVisibility.SearchOnly)
        onNodeWithText("Hidden apps").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Mail").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Hidden everywhere").assertExists()
        onNodeWithText("Shown in search only").assertExists()

        onNodeWithText("Mail").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Mail").fetchSemanticsNodes().isEmpty() }
        assertEquals(AppVisibility.Visible, AppsTestKit.entry().visibility)
        onNodeWithText("Camera").assertExists()
    }

    @Test
    fun saysSoWhenNothingIsHidden() = runAndroidComposeUiTest<SettingsActivity> {
        AppsTestKit.entry()
        onNodeWithText("Hidden apps").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("No hidden apps").fetchSemanticsNodes().isNotEmpty() }
    }
}
