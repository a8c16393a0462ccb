package eu.elderex.launcher.ui.settings

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.AndroidComposeUiTest
import androidx.compose.ui.test.AndroidComposeUiTestEnvironment
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import eu.elderex.launcher.platform.SettingsActivity
import kotlinx.coroutines.flow.first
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
    val settings: Settings get() = runBlocking { store.data.first() }

    fun text(id: Int, vararg args: Any): String = context.getString(id, *args)

    fun restart() {
        scenario?.close()
        scenario = ActivityScenario.launch(Intent(context, SettingsActivity::class.java))
        ui.waitForIdle()
    }

    /** Opens the main page's entry [entry]. */
    fun open(entry: Int) {
        tap(text(entry))
    }

    /** Taps the row or option showing [label], scrolling to it where it sits in a list. */
    fun tap(label: String) {
        val node = ui.onNodeWithText(label)
        runCatching { node.performScrollTo() }
        node.performClick()
        ui.waitForIdle()
    }

    companion object {
        /** Starts with default settings and a new SettingsActivity on its main page. */
        fun run(block: SettingsScreens.() -> Unit) {
            val screens = SettingsScreens()
            val environment = AndroidComposeUiTestEnvironment {
                var activity: SettingsActivity? = null
                screens.scenario!!.onActivity { activity = it }
                activity!!
            }
            try {
                environment.runTest {
                    screens.ui = this
                    runBlocking { screens.store.update { Settings() } }
                    screens.restart()
                    screens.block()
                }
            } finally {
                screens.scenario?.close()
            }
        }
    }
}
