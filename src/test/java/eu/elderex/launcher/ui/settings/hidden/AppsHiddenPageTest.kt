/*
 * Shows HiddenAppsSettingsScreen on its own, on a back stack, after AppsTestKit has reset its
 * state and installed two apps: the default one, labelled Mail, and Camera. The tests set
 * visibility overrides through AppRegistry, then check the page's labels. They also check that a
 * tap turns an app back to Visible and removes it from the list, and what the page says when
 * nothing is hidden.
 */
package eu.elderex.launcher.ui.settings.hidden

import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.AndroidComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runAndroidComposeUiTest
import androidx.navigation3.runtime.rememberNavBackStack
import eu.elderex.launcher.design.navStack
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
import org.robolectric.annotation.GraphicsMode

/** The hidden-apps settings page lists what the app menu hid and brings it back. */
@OptIn(ExperimentalTestApi::class)
// Native graphics, so that apps keep their labels (see AppsMenuTest).
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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

    /** The page as the settings navigation shows it: on a back stack. */
    private fun AndroidComposeUiTest<ComponentActivity>.showPage() = setContent {
        // The page gets a back stack whose only entry is its own route, as when settings
        // navigation opens it.
        CompositionLocalProvider(navStack provides rememberNavBackStack(HiddenAppsSettingsRoute)) {
            HiddenAppsSettingsScreen()
        }
    }

    private fun AndroidComposeUiTest<ComponentActivity>.waitForText(text: String, present: Boolean = true) =
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == present }

    @Test
    fun listsHiddenAppsAndBringsThemBack() = runAndroidComposeUiTest<ComponentActivity> {
        AppRegistry.overrides().setVisibility(AppsTestKit.entry().key, AppVisibility.Hidden)
        // Sets one app for each visibility the page lists: Mail hidden everywhere, Camera shown in
        // search only.
        AppRegistry.overrides().setVisibility(AppsTestKit.entry("com.example.camera").key, AppVisibility.SearchOnly)
        showPage()
        waitForText("Mail")
        onNodeWithText("Hidden everywhere").assertExists()
        onNodeWithText("Shown in search only").assertExists()

        onNodeWithText("Mail").performClick()
        waitForText("Mail", present = false)
        assertEquals(AppVisibility.Visible, AppsTestKit.entry().visibility)
        // Camera is still listed, since only Mail was restored.
        onNodeWithText("Camera").assertExists()
    }

    @Test
    fun saysSoWhenNothingIsHidden() = runAndroidComposeUiTest<ComponentActivity> {
        // Reads Mail's entry without changing its visibility, so the page has nothing to list.
        AppsTestKit.entry()
        showPage()
        waitForText("No hidden apps")
    }
}
