/*
 * End-to-end search tests on AssistantActivity. Each test installs five launchable apps, a
 * contacts provider and local Wikipedia and currency servers, and resets the app and contact
 * registries and the settings. It then types into the search field and follows what the rows
 * start. App launches go through LaunchRecorder, a LauncherApps shadow that records components
 * instead of starting them; other intents are read from the application's started-activity queue.
 * Every wait goes through until, which runs the main looper and Compose until a condition holds,
 * because results come from IO work and servers off the main thread.
 */
package eu.elderex.launcher.ui.launcher.search

import android.Manifest
import android.app.Application
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherApps
import android.content.pm.PackageInfo
import android.graphics.Rect
import android.os.Bundle
import android.os.Looper
import android.os.Process
import android.os.UserHandle
import androidx.compose.ui.test.AndroidComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runAndroidComposeUiTest
import androidx.test.core.app.ApplicationProvider
import eu.elderex.launcher.platform.AssistantActivity
import eu.elderex.launcher.stubs.StubContactsProvider
import eu.elderex.launcher.stubs.StubCurrencyServer
import eu.elderex.launcher.stubs.StubWikipediaServer
import eu.elderex.launcher.ui.launcher.apps.AppRegistry
import eu.elderex.launcher.ui.launcher.apps.AppUsage
import eu.elderex.launcher.ui.launcher.contacts.Contacts
import eu.elderex.launcher.ui.settings.Settings
import eu.elderex.launcher.ui.settings.SettingsStore
import androidx.lifecycle.ViewModelProvider
import java.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLauncherApps

/**
 * Search used as a new user would: the assistant entry opens the search overlay, the user types,
 * reads the rows and taps them. Apps are installed through the package manager, contacts come
 * from the stand-in provider, Wikipedia and the exchange rates from the stand-in servers.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SearchFlowTest.LaunchRecorder::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SearchFlowTest {

    /** LauncherApps as on a device, except that a started activity is recorded. */
    @Implements(LauncherApps::class)
    class LaunchRecorder : ShadowLauncherApps() {
        /**
         * Only startMainActivity is replaced; every other LauncherApps call keeps the
         * ShadowLauncherApps behaviour.
         */
        @Implementation
        protected fun startMainActivity(component: ComponentName, user: UserHandle, bounds: Rect?, opts: Bundle?) {
            launched += component
        }

        /**
         * Kept in the companion so tests can read it; setUp clears it because it outlives each
         * test.
         */
        companion object { val launched = mutableListOf<ComponentName>() }
    }

    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var wikipedia: StubWikipediaServer
    private lateinit var currencies: StubCurrencyServer

    @Before
    fun setUp() {
        wikipedia = StubWikipediaServer.start()
        currencies = StubCurrencyServer.start()
        LaunchRecorder.launched.clear()
        // Calculator and Camera both start with ca, so typing calcu must exclude Camera. Café
        // Finder carries the accent for accentsAreIgnored, and Tulip Timer also matches the query
        // tulip.
        for (label in listOf("Calculator", "Café Finder", "Camera", "Clock", "Tulip Timer")) install(label)
        StubContactsProvider.install()
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        // The registries keep their first context for the process: start them on this test's device.
        for ((owner, fields) in listOf(
            AppRegistry to listOf("appContext", "sourceInstance", "overridesInstance"),
            Contacts to listOf("appContext", "sourceInstance"),
        )) fields.forEach { owner.javaClass.getDeclaredField(it).apply { isAccessible = true }.set(null, null) }
        // The reflection loop above cleared these fields first; init then binds both registries to
        // this test's application.
        AppRegistry.init(app)
        Contacts.init(app)
        // The settings store lives for the process too: each test starts from the defaults.
        settings { Settings() }
    }

    @After
    fun tearDown() {
        stopKoin()
        wikipedia.stop()
        currencies.stop()
    }

    /**
     * Keeps only a to z after lowercasing, so Café Finder becomes org.test.caffinder and Tulip
     * Timer becomes org.test.tuliptimer.
     */
    private fun pkg(label: String) = "org.test." + label.lowercase().filter { it in 'a'..'z' }

    /** Installs a launchable app: its package with a MAIN/LAUNCHER activity, listed by LauncherApps. */
    private fun install(label: String) {
        val pkg = pkg(label)
        val appInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        val activity = ActivityInfo().apply {
            packageName = pkg; name = "$pkg.Main"; applicationInfo = appInfo; nonLocalizedLabel = label; exported = true
        }
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = appInfo })
        pm.addOrUpdateActivity(activity)
        // The MAIN/LAUNCHER filter lets the package manager resolve the activity as launchable, in
        // addition to the LauncherApps listing below.
        pm.addIntentFilterForActivity(
            ComponentName(pkg, activity.name),
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
        )
        // IncrementalStatesInfo(false, 1f, 0L) is created by name through reflection;
        // LauncherActivityInfoInternal needs it alongside the activity and the user.
        val states = Class.forName("android.content.pm.IncrementalStatesInfo")
            .getConstructor(Boolean::class.java, Float::class.java, Long::class.java).newInstance(false, 1f, 0L)
        val internal = Class.forName("android.content.pm.LauncherActivityInfoInternal")
            .getConstructor(ActivityInfo::class.java, states.javaClass, UserHandle::class.java)
            .newInstance(activity, states, Process.myUserHandle())
        // getDeclaredConstructor with isAccessible reaches the constructor whatever its
        // visibility, and wraps the internal info with the app context.
        val info = LauncherActivityInfo::class.java.getDeclaredConstructor(Context::class.java, internal.javaClass)
            .apply { isAccessible = true }.newInstance(app, internal)
        (shadowOf(app.getSystemService(LauncherApps::class.java)) as ShadowLauncherApps).addActivity(Process.myUserHandle(), info)
    }

    /**
     * Blocks until SettingsStore.update, taken from the global Koin context, has applied block to
     * the current settings.
     */
    private fun settings(block: (Settings) -> Settings) = runBlocking { GlobalContext.get().get<SettingsStore>().update(block) }

    /** Lets the main looper, the IO work and the stand-in servers run until [done] holds. */
    private fun AndroidComposeUiTest<*>.until(done: () -> Boolean) {
        // A 10 s real-time budget. Each round idles the looper for 100 ms, lets Compose settle,
        // checks done and sleeps 20 ms so other threads can run.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            waitForIdle()
            // runCatching treats a throwing condition, such as a node lookup that fails, as not
            // yet done.
            if (runCatching(done).getOrDefault(false)) return
            // This is checked after done, so a condition met on the last round still passes.
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /**
     * The unmerged tree is used so text inside merged rows, such as a row subtitle, is matched as
     * its own node.
     */
    private fun AndroidComposeUiTest<*>.shows(text: String) = until { onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    private fun AndroidComposeUiTest<*>.type(query: String) = onNode(hasSetTextAction()).performTextInput(query)

    /** Intents the launcher started, oldest first. */
    private fun started(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    /** Opens search from the assistant entry once the settings have been read (they start out unset). */
    private fun search(block: AndroidComposeUiTest<AssistantActivity>.() -> Unit) =
        runAndroidComposeUiTest<AssistantActivity>(testTimeout = 3.minutes) {
            until { ViewModelProvider(activity!!)[SearchVM::class.java].launchOnEnter.value }
            block()
        }

    @Test
    fun typingPartOfAnAppNameListsItFirstAndTappingStartsIt() = search {
        type("calcu")
        shows("Calculator")
        // Camera shares the first two letters with calcu but must not be listed.
        assertTrue(onAllNodesWithText("Camera", useUnmergedTree = true).fetchSemanticsNodes().isEmpty())
        onNodeWithText("Calculator", useUnmergedTree = true).performClick()
        until { LaunchRecorder.launched.isNotEmpty() }
        // Tapping the row launches through LauncherApps, so the launch lands in LaunchRecorder
        // rather than in the started-activity queue.
        assertEquals(ComponentName(pkg("Calculator"), pkg("Calculator") + ".Main"), LaunchRecorder.launched.single())
    }

    @Test
    fun accentsAreIgnored() = search {
        type("cafe")
        shows("Café Finder")
    }

    @Test
    fun aContactIsFoundAndOpens() = search {
        type("bram")
        shows("Bram Jansen")
        onNodeWithText("Bram Jansen", useUnmergedTree = true).performClick()
        // Contacts open with ACTION_VIEW; the opened URI is matched by a fragment of the contact's
        // data in the provider.
        until { started().any { it.action == Intent.ACTION_VIEW && it.data.toString().contains("0r2-Bram") } }
    }

    @Test
    fun aCalculationShowsItsResultAndCopiesIt() = search {
        // 12*(3+4) evaluates to 84.
        type("12*(3+4)")
        shows("84")
        // Tapping the result copies it to the clipboard rather than starting anything.
        onNodeWithText("84", useUnmergedTree = true).performClick()
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("84", clip.getItemAt(0).text.toString())
    }

    @Test
    fun unitsConvert() = search {
        type("5 km to mi")
        // 5 km is about 3.107 miles, shown to three decimals.
        shows("3.107 mi")
    }

    @Test
    fun currenciesConvertWithTheStandInRates() = search {
        type("10 eur to usd")
        // 10.5 usd follows from the rate StubCurrencyServer serves, 1.05 dollars per euro.
        shows("10.5 usd")
    }

    @Test
    fun aWebAddressGivesAWebsiteRowThatOpensIt() = search {
        type("example.org")
        shows("example.org")
        // The last one is the row's subtitle; the first is the typed query.
        onAllNodesWithText("example.org", useUnmergedTree = true).onLast().performClick()
        // The row opens the typed address with https added.
        until { started().any { it.action == Intent.ACTION_VIEW && it.data.toString() == "https://example.org" } }
    }

    @Test
    fun withNetworkAllowedAWikipediaArticleShowsAndOpens() = search {
        type("tulip")
        shows("Tulip")
        onNodeWithText("Tulip", useUnmergedTree = true).performClick()
        until { started().any { it.data.toString() == "https://en.wikipedia.org/wiki/Tulip" } }
    }

    @Test
    fun withoutNetworkNoWikipediaIsAsked() {
        // networkAllowed=false keeps search from asking Wikipedia, so only local hits such as
        // Tulip Timer remain.
        settings { it.copy(searchFilter = it.searchFilter.copy(networkAllowed = false)) }
        search {
            type("tulip")
            shows("Tulip Timer")
            // An extra second of looper time gives any late Wikipedia result a chance to show
            // before the test asserts it is absent.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            waitForIdle()
            assertTrue(onAllNodesWithText("Tulip", useUnmergedTree = true).fetchSemanticsNodes().isEmpty())
        }
    }

    /** A phone number has no other hit: its Call row alone brings up the results card. */
    @Test
    fun aNumberOffersACallThatDials() = search {
        type("(020) 555-0199")
        shows("Call")
        onNodeWithText("Call", useUnmergedTree = true).performClick()
        // The number reaches the dialer as typed, punctuation included, in a tel URI.
        until { started().any { it.action == Intent.ACTION_DIAL && it.data?.scheme == "tel" && it.data?.schemeSpecificPart == "(020) 555-0199" } }
    }

    @Test
    fun theWebSearchRowOpensTheEngineWithTheQuery() {
        // ${1} in the URL is replaced by the query, with the space encoded as %20, as the expected
        // URL below shows.
        settings { it.copy(webSearchUrl = "https://duckduckgo.com/?q=\${1}") }
        search {
            type("weather tomorrow")
            // The web-search row names the engine of the configured URL.
            shows("DuckDuckGo")
            onNodeWithText("DuckDuckGo", useUnmergedTree = true).performClick()
            until { started().any { it.data.toString() == "https://duckduckgo.com/?q=weather%20tomorrow" } }
        }
    }

    @Test
    fun enterOnAnEmptiedFieldStartsNothing() = search {
        type("red kite")
        shows("Search the web")
        onNode(hasSetTextAction()).performTextClearance()
        until { onAllNodesWithText("Search the web", useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }
        // Drains the queue so the final check sees only intents started by the enter key.
        started() // the permission request made on opening
        onNode(hasSetTextAction()).performImeAction()
        // A second of looper time gives any launch triggered by enter the chance to be recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(emptyList<Intent>(), started())
    }

    @Test
    fun enterStartsTheBestAppWhenLaunchOnEnterIsOn() {
        // With searchEnterLaunches on, enter starts the top app result for clo, and LaunchRecorder
        // records that launch.
        settings { it.copy(searchEnterLaunches = true) }
        search {
            type("clo")
            shows("Clock")
            onNode(hasSetTextAction()).performImeAction()
            until { LaunchRecorder.launched.isNotEmpty() }
            assertEquals(pkg("Clock"), LaunchRecorder.launched.single().packageName)
        }
    }

    @Test
    fun theFrequentAppsRowListsTheMostLaunched() {
        // Three Camera launches are recorded in AppUsage before the overlay opens, which makes
        // Camera the most frequent app.
        repeat(3) { AppUsage.record(app, pkg("Camera")) }
        search {
            until { runCatching { onNodeWithContentDescription("Camera").assertExists() }.isSuccess }
            // Clock was never launched, so it has no icon in the row.
            assertTrue(runCatching { onNodeWithContentDescription("Clock").assertExists() }.isFailure)
        }
    }

    @Test
    fun theAllAppsChevronShowsTheGrid() = search {
        onNodeWithContentDescription("Show all apps").performClick()
        // shows waits for each label in turn, so all five installed apps must appear.
        for (label in listOf("Calculator", "Café Finder", "Camera", "Clock", "Tulip Timer")) shows(label)
    }
}
