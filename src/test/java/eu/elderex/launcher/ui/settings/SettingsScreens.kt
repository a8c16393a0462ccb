package eu.elderex.launcher.ui.settings

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.AndroidComposeUiTest
import androidx.compose.ui.test.AndroidComposeUiTestEnvironment
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import eu.elderex.launcher.platform.SettingsActivity
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.koin.core.context.GlobalContext

/**
 * Drives SettingsActivity as a user would; [restart] closes it and opens a new one, so a test can
 * see what a page shows the next time it is opened.
 */
@OptIn(ExperimentalTestApi::class)
class SettingsScreens private constructor() {
    private var scenario: ActivityScenario<SettingsActivity>? = null
    lateinit var ui: AndroidComposeUiTest<SettingsActivity>
    val context: Context get() = ApplicationProvider.getApplicationContext()
    val store: SettingsStore get() = GlobalContext.get().get()
    /** What is stored once the page's writes, which run in the background, have landed. */
    val settings: Settings get() = runBlocking { delay(200); store.update { it } }

    fun text(id: Int, vararg args: Any): String = context.getString(id, *args)

    fun restart(action: String? = null) {
        scenario?.close()
        scenario = ActivityScenario.launch(Intent(context, SettingsActivity::class.java).setAction(action))
        ui.waitForIdle()
    }

    /** The system back gesture. */
    fun back() {
        ui.runOnUiThread { ui.activity!!.onBackPressedDispatcher.onBackPressed() }
        ui.waitForIdle()
    }

    /** Opens the main page's entry [entry]. */
    fun open(entry: Int) {
        tap(text(entry))
    }

    /**
     * The node showing [label], brought into view in whichever list holds it; waits a while for it,
     * since lists such as the installed apps arrive from the background.
     */
    fun show(label: String): SemanticsNodeInteraction {
        runCatching {
            ui.waitUntil(timeoutMillis = 5_000) {
                val lists = ui.onAllNodes(hasScrollToNodeAction())
                repeat(lists.fetchSemanticsNodes().size) { i -> runCatching { lists[i].performScrollToNode(hasText(label)) } }
                ui.onAllNodesWithText(label).fetchSemanticsNodes().isNotEmpty()
            }
        }
        return ui.onNodeWithText(label)
    }

    /** Taps the row or option showing [label]. */
    fun tap(label: String) {
        show(label).performClick()
        ui.waitForIdle()
    }

    companion object {
        /** Starts with default settings and a new SettingsActivity, started with [action]. */
        fun run(action: String? = null, mainThreadEffects: Boolean = false, block: SettingsScreens.() -> Unit) {
            val screens = SettingsScreens()
            val activityProvider = {
                var activity: SettingsActivity? = null
                screens.scenario!!.onActivity { activity = it }
                activity!!
            }
            // With mainThreadEffects, coroutines of the page resume on the main thread as on a device.
            val environment = if (mainThreadEffects) androidx.compose.ui.test.v2.AndroidComposeUiTestEnvironment(testTimeout = 5.minutes, activityProvider = activityProvider)
                else AndroidComposeUiTestEnvironment(activityProvider = activityProvider)
            try {
                environment.runTest {
                    screens.ui = this
                    runBlocking { screens.store.update { Settings() } }
                    screens.restart(action)
                    screens.block()
                }
            } finally {
                screens.scenario?.close()
            }
        }
    }
}
