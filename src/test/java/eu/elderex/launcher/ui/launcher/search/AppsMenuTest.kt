/*
 * Drives the long-press menu of an app tile through Compose UI tests, with one installed app,
 * Mail, and a stub icon pack. showGrid renders SearchResults as a grid and returns the activity's
 * SearchVM, and openMenu long-presses a label and waits for the menu. Each test then taps a row
 * and checks the effect on the registry entry, the search results, the started intents or the
 * latest toast. Waits poll the semantics tree for up to 10 s rather than assuming the list is
 * already shown.
 */
package eu.elderex.launcher.ui.launcher.search

import android.content.Intent
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.ui.test.AndroidComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runAndroidComposeUiTest
import androidx.lifecycle.ViewModelProvider
import eu.elderex.launcher.R
import eu.elderex.launcher.stub.StubIconPack
import eu.elderex.launcher.ui.launcher.apps.AppRegistry
import eu.elderex.launcher.ui.launcher.apps.AppVisibility
import eu.elderex.launcher.ui.launcher.apps.AppsTestKit
import eu.elderex.launcher.ui.launcher.apps.AppsTestKit.MAIL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The app long-press menu in the app grid and the search results, used as a user would. */
@OptIn(ExperimentalTestApi::class)
// Native graphics: LauncherActivityInfo.getLabel measures glyphs to trim a label; the legacy
// graphics of Robolectric have none, and every app would be labelled with its package name.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class AppsMenuTest {
    @Before
    fun setUp() {
        // Resets the registry and static state before installing, so Mail is read into a fresh
        // list.
        AppsTestKit.fresh()
        AppsTestKit.installApp()
        StubIconPack.install(AppsTestKit.app)
    }

    @After
    fun tearDown() = stopKoin()

    private fun AndroidComposeUiTest<ComponentActivity>.showGrid(): SearchVM {
        setContent { SearchResults(listState = rememberLazyListState(), grid = true) }
        waitForText("Mail")
        // Taken from the activity's ViewModelProvider, which returns the SearchVM already stored
        // there if there is one.
        return ViewModelProvider(activity!!)[SearchVM::class.java]
    }

    private fun AndroidComposeUiTest<ComponentActivity>.waitForText(text: String, present: Boolean = true) =
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == present }

    /** The icon tiles of the customise dialog: clickable, without text of their own. */
    private fun AndroidComposeUiTest<ComponentActivity>.iconTiles() =
        onAllNodes(hasAnyAncestor(isDialog()) and hasClickAction() and !hasSetTextAction() and !hasText("", substring = true))

    private fun AndroidComposeUiTest<ComponentActivity>.openMenu(label: String = "Mail") {
        onNodeWithText(label).performTouchInput { longClick() }
        // CUSTOMISE is a menu row, so its appearance marks the menu as open.
        waitForText("CUSTOMISE")
    }

    @Test
    fun longPressOpensTheMenu() = runAndroidComposeUiTest<ComponentActivity> {
        showGrid()
        openMenu()
        // These are every menu row except CUSTOMISE, which openMenu already waited for.
        for (row in listOf("APP INFO", "UNINSTALL", "FORCE CLOSE", "EVERYWHERE", "SEARCH ONLY", "HIDDEN")) {
            onNodeWithText(row).assertExists()
        }
    }

    @Test
    fun customiseRenamesAndResets() = runAndroidComposeUiTest<ComponentActivity> {
        val vm = showGrid()
        openMenu()
        onNodeWithText("CUSTOMISE").performClick()
        waitForText("Original")
        // Replaces the text of the first editable node, the name field of the dialog.
        onAllNodes(hasSetTextAction())[0].performTextReplacement("Post")
        onNodeWithText("Apply").performClick()
        waitForText("Post")
        assertEquals("Post", AppsTestKit.entry().labelOverride)
        // The new name is what search finds and shows.
        runOnUiThread { vm.search("post") }
        // Search matches the override, so only Post comes back for the query post.
        waitUntil(timeoutMillis = 10_000) { vm.appResults.map { it.displayLabel } == listOf("Post") }

        // Reset: a blank name and the original icon.
        runOnUiThread { vm.search("") }
        // Clearing the query brings back the grid with the renamed tile.
        waitForText("Post")
        openMenu("Post")
        onNodeWithText("CUSTOMISE").performClick()
        waitForText("Original")
        onAllNodes(hasSetTextAction())[0].performTextReplacement("")
        // The first tile is taken as the original icon; choosing it clears the icon override,
        // which is checked as null below.
        iconTiles()[0].performClick()
        onNodeWithText("Apply").performClick()
        // With the label cleared, the tile falls back to the app's own label.
        waitForText("Mail")
        assertNull(AppsTestKit.entry().labelOverride)
        assertNull(AppsTestKit.entry().icon)
    }

    @Test
    fun hiddenLeavesGridAndSearchSearchOnlyLeavesGridOnly() = runAndroidComposeUiTest<ComponentActivity> {
        val vm = showGrid()
        openMenu()
        onNodeWithText("SEARCH ONLY").performClick()
        // Search only removes the tile from the grid, so Mail must disappear.
        waitForText("Mail", present = false)
        assertEquals(AppVisibility.SearchOnly, AppsTestKit.entry().visibility)
        runOnUiThread { vm.search("mail") }
        // A search still returns the app.
        waitUntil(timeoutMillis = 10_000) { vm.appResults.map { it.packageName } == listOf(MAIL) }

        // Visibility is set back through the overrides directly, not the menu, so the hidden case
        // starts from a visible tile.
        AppRegistry.overrides().setVisibility(AppsTestKit.entry().key, AppVisibility.Visible)
        runOnUiThread { vm.search("") }
        waitForText("Mail")
        openMenu()
        onNodeWithText("HIDDEN").performClick()
        waitForText("Mail", present = false)
        runOnUiThread { vm.search("mail") }
        // This uses waitForIdle instead of polling, because the assertion expects no results,
        // which a poll could not tell apart from results still loading.
        waitForIdle()
        assertEquals(emptyList<String>(), vm.appResults.map { it.packageName })
    }

    @Test
    fun appInfoAndUninstallOpenTheSystemScreens() = runAndroidComposeUiTest<ComponentActivity> {
        showGrid()
        val started = shadowOf(AppsTestKit.app)
        openMenu()
        onNodeWithText("APP INFO").performClick()
        // Each nextStartedActivity call takes the oldest recorded intent, so the two calls see app
        // info and then uninstall.
        val info = started.nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.action)
        assertEquals("package:$MAIL", info.dataString)
        // Starting app info closes the menu; it must be gone before openMenu can wait for it
        // again.
        waitForText("CUSTOMISE", present = false)
        openMenu()
        onNodeWithText("UNINSTALL").performClick()
        val uninstall = started.nextStartedActivity
        assertEquals(Intent.ACTION_DELETE, uninstall.action)
        assertEquals("package:$MAIL", uninstall.dataString)
    }

    @Test
    fun forceCloseWithoutShizukuSaysSo() = runAndroidComposeUiTest<ComponentActivity> {
        showGrid()
        openMenu()
        onNodeWithText("FORCE CLOSE").performClick()
        waitForIdle()
        // Force close cannot run here, so the app reports the missing permission as a toast.
        assertEquals(
            AppsTestKit.app.getString(R.string.app_action_force_close_permission),
            ShadowToast.getTextOfLatestToast(),
        )
    }
}
