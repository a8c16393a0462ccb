/*
 * Launches LauncherActivity in a Robolectric Compose UI test and checks each home panel part
 * against a fake source: a CalDav cache, a media session, a notification listener, the battery
 * broadcast, and a stub Open-Meteo server named through the openmeteo.url property. Settings go
 * through the SettingsStore from Koin's global context, before home launches the activity or while
 * it runs. Two shadows play the system's side: one drops cancelled notification keys, the other
 * records transport commands in a shared list. Each test starts with the calendar source rebuilt
 * on its app and the list empty, and ends with the property cleared and Koin stopped.
 */
package eu.elderex.launcher.ui.launcher.surface

import android.app.Application
import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.BatteryManager
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.service.notification.NotificationListenerService
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.AndroidComposeUiTest
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.dp
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runAndroidComposeUiTest
import androidx.test.core.app.ApplicationProvider
import eu.elderex.launcher.design.Space
import eu.elderex.launcher.platform.LauncherActivity
import eu.elderex.launcher.platform.NotificationService
import eu.elderex.launcher.ui.launcher.calendar.CalDavCache
import eu.elderex.launcher.ui.launcher.calendar.CalDavCachePayload
import eu.elderex.launcher.ui.launcher.calendar.CachedCalDavItem
import eu.elderex.launcher.ui.launcher.calendar.CalendarSync
import eu.elderex.launcher.ui.settings.MeasurementSystem
import eu.elderex.launcher.ui.settings.Settings
import eu.elderex.launcher.ui.settings.SettingsStore
import eu.elderex.launcher.ui.settings.TimeFormat
import java.io.File
import java.lang.ref.Reference
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNotificationListenerService
import org.robolectric.util.ReflectionHelpers
import stubs.OpenMeteoServer

/** The home panel of the launcher, tried as a new user would. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [HomePanelTest.ListenerShadow::class, HomePanelTest.TransportShadow::class])
class HomePanelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** The system side of NotificationListenerService.cancelNotifications: drops the keys from the active list. */
    @Implements(NotificationListenerService::class)
    class ListenerShadow : ShadowNotificationListenerService() {
        // Forwards each key to the shadow's single-key cancelNotification, so a dismissed group
        // leaves service.activeNotifications, which the digest test counts.
        @Implementation
        fun cancelNotifications(keys: Array<String>) = keys.forEach(::cancelNotification)
    }

    /** The media session service's side of a controller's transport controls: records what reaches it. */
    @Implements(MediaController.TransportControls::class)
    class TransportShadow {
        /**
         * Each command only appends its name to sent; nothing reaches a real session.
         */
        @Implementation fun play() { sent += "play" }
        @Implementation fun pause() { sent += "pause" }
        @Implementation fun skipToNext() { sent += "next" }
        @Implementation fun skipToPrevious() { sent += "previous" }

        /**
         * One list shared by every shadow instance, so tests read a single record; it is cleared
         * before each test.
         */
        companion object { val sent = mutableListOf<String>() }
    }

    @Before
    fun freshCalendarSource() {
        // Robolectric keeps static state between tests: start the calendar source on this test's app.
        listOf("appContext", "sourceInstance").forEach { ReflectionHelpers.setStaticField(CalendarSync::class.java, it, null) }
        // init runs after the reset so the source is built on this test's Application.
        CalendarSync.init(app)
        TransportShadow.sent.clear()
    }

    @After
    fun tearDown() {
        // Cleared so a stub server's address from one test cannot reach the next.
        System.clearProperty("openmeteo.url")
        stopKoin()
    }

    /**
     * Applies block to the stored Settings and waits for the update; Koin's global context must be
     * started when this is called.
     */
    private fun settings(block: (Settings) -> Settings) =
        runBlocking { GlobalContext.get().get<SettingsStore>().update(block) }

    /**
     * Waits until some node's text equals text exactly; text also names the condition if the wait
     * times out.
     */
    private fun ComposeUiTest.shows(text: String, timeout: Long = 10_000) =
        waitUntil(text, timeout) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun textMatching(pattern: String): SemanticsMatcher {
        val regex = Regex(pattern)
        // Regex.matches needs the whole text to match, and a node with no text never matches.
        return SemanticsMatcher("text matching $pattern") { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { regex.matches(it.text) }
        }
    }

    private fun home(block: AndroidComposeUiTest<LauncherActivity>.() -> Unit) = runAndroidComposeUiTest<LauncherActivity> { block() }

    @Test
    fun clockAndDateFollowTheTimeFormat() {
        settings { it.copy(timeFormat = TimeFormat.TwentyFourHour) }
        home {
            // The expected text is formed anew on each look, so a minute turning over does not matter.
            fun showsNow(pattern: String) = waitUntil(pattern, 10_000) {
                val now = ZonedDateTime.now().format(DateTimeFormatter.ofPattern(pattern, Locale.getDefault()))
                onAllNodesWithText(now).fetchSemanticsNodes().isNotEmpty()
            }
            showsNow("HH:mm")
            showsNow("EEEE, d MMMM")
            // Changed while the activity is shown, so the clock must follow the setting without a
            // relaunch.
            settings { it.copy(timeFormat = TimeFormat.TwelveHour) }
            showsNow("h:mm a")
        }
    }

    /**
     * Turns CalDav on, caches one event that began a minute ago (60_000 ms) and ends in ten
     * minutes (600_000 ms), then has the calendar source reload, so the event is both today's and
     * still running.
     */
    private fun addEvent(title: String) = runBlocking {
        val now = System.currentTimeMillis()
        settings { it.copy(caldavOn = true) }
        CalDavCache(app).write(CalDavCachePayload(events = listOf(CachedCalDavItem(7, title, now - 60_000, now + 600_000, false))))
        CalendarSync.source().refreshUpcoming()
    }

    private fun startPlaying() {
        val controller = MediaController(app, MediaSession(app, "player").sessionToken)
        shadowOf(controller).setMetadata(
            MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Blue in Green")
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "Miles Davis").build(),
        )
        // Playing state with both skip actions: the transport test expects the row to send
        // previous, pause and next.
        shadowOf(controller).setPlaybackState(
            PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f)
                .setActions(PlaybackState.ACTION_SKIP_TO_NEXT or PlaybackState.ACTION_SKIP_TO_PREVIOUS).build(),
        )
        // Adds the controller to the shadow MediaSessionManager's list of active controllers.
        shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(controller)
    }

    /** Posts a chat message (opening an activity) and a news and a game notification, then connects the listener. */
    private fun postNotifications(): NotificationService {
        val service = Robolectric.setupService(NotificationService::class.java)
        // The action marks the chat's content intent, so the digest test can pick it out among
        // started activities.
        val open = Intent(app, LauncherActivity::class.java).setAction("open-chat")
        val chat = Notification.Builder(app, "chat").setContentTitle("Anna").setContentText("Lunch?")
            .setContentIntent(PendingIntent.getActivity(app, 0, open, PendingIntent.FLAG_IMMUTABLE)).build()
        shadowOf(service).addActiveNotification("org.example.chat", 1, chat)
        shadowOf(service).addActiveNotification("org.example.news", 2, Notification.Builder(app, "news").setContentTitle("Weekly digest").build())
        shadowOf(service).addActiveNotification("org.example.games", 3, Notification.Builder(app, "games").setContentTitle("Lives refilled").build())
        // Called after the notifications are added, so they are already active when the listener
        // connects.
        service.onListenerConnected()
        return service
    }

    /**
     * Level 84 on a scale of 200 is 42%, and the charging status adds the ⚡ in "42% ⚡".
     */
    private fun chargeBattery() = app.sendBroadcast(
        Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 84)
            .putExtra(BatteryManager.EXTRA_SCALE, 200).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING),
    )

    @Test
    fun agendaShowsTodaysEventsOrTheNoEventsLine() {
        home {
            // With no event cached yet, the agenda shows its empty line first.
            shows("No more events today")
            addEvent("Dentist")
            shows("Dentist")
        }
    }

    @Test
    fun weatherComesFromOpenMeteo() {
        OpenMeteoServer().use { server ->
            System.setProperty("openmeteo.url", server.url)
            settings { it.copy(weatherProvider = "openmeteo") }
            home {
                // The data file's first row (today) is partly cloudy.
                shows("Partly cloudy")
                // The first request the stub received asks for seven forecast days.
                assertEquals("7", server.queries.first()["forecast_days"])
                // The current conditions' glyph is 36 dp wide: the temperature beside it starts
                // that far, and the row's gap, past the panel's left edge.
                fun left(matcher: SemanticsMatcher) = onNode(matcher).fetchSemanticsNode().boundsInRoot.left
                // Matches a temperature such as "12°" or "-3°".
                val temperature = left(textMatching("-?\\d+°"))
                // Converted to pixels with the test's density; half a pixel of rounding is
                // allowed.
                assertEquals(with(density) { (36.dp + Space.m).toPx() }, temperature - left(hasText("Today")), 0.5f)
            }
        }
    }

    @Test
    fun weatherComesFromABreezyBroadcastWhenBreezyIsChosen() {
        OpenMeteoServer().use { server ->
            System.setProperty("openmeteo.url", server.url)
            settings { it.copy(weatherProvider = "breezy", measurementSystem = MeasurementSystem.Metric) }
            home {
                shows("Partly cloudy")
                // The package limits delivery to this app; the JSON replaces the conditions shown
                // first.
                app.sendBroadcast(
                    Intent("nodomain.freeyourgadget.gadgetbridge.ACTION_GENERIC_WEATHER").setPackage(app.packageName)
                        .putExtra("WeatherJson", """{"currentTemp":294.15,"currentConditionCode":602}"""),
                )
                shows("Snow")
                // The expected 21° is 294.15 less 273.15, the reading taken as kelvin and shown in
                // Celsius under the metric setting.
                shows("21°")
            }
        }
    }

    @Test
    fun nowPlayingReachesTheSessionsTransportControls() {
        startPlaying()
        home {
            shows("Blue in Green")
            onNodeWithText("Miles Davis").assertExists()
            // Clickable nodes beside the "Now playing" label, taken from the unmerged tree so the
            // buttons are not folded into a parent; their order must be previous, pause, next.
            val buttons = onAllNodes(hasClickAction() and hasAnySibling(hasText("Now playing")), useUnmergedTree = true)
            for (i in 0..2) buttons[i].performClick()
            // Lets the clicks be processed before the recorded list is checked.
            waitForIdle()
            assertEquals(listOf("previous", "pause", "next"), TransportShadow.sent)
        }
    }

    @Test
    fun notificationDigestOpensDismissesAndMutes() {
        // Posted before launch, so the digest starts with all three groups.
        val service = postNotifications()
        home {
            shows("chat")
            onNodeWithText("chat").performClick()
            waitForIdle()
            // nextStartedActivity returns null once none are left, which ends the sequence; the
            // list goes into the failure message.
            val started = generateSequence { shadowOf(app).nextStartedActivity }.map { it.action }.toList()
            assertTrue(started.toString(), "open-chat" in started)
            // Opening dismisses the group as well.
            waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("chat").fetchSemanticsNodes().isEmpty() }
            onAllNodesWithContentDescription("Close")[0].performClick()
            // Three were posted: opening dismissed the chat and the close button one more, so one
            // is left.
            waitUntil(timeoutMillis = 5_000) { service.activeNotifications.size == 1 }
            // The remaining group is muted: hidden, and remembered in the settings.
            onAllNodes(hasClickAction() and hasAnySibling(hasText("games")), useUnmergedTree = true)[0].performClick()
            waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("games").fetchSemanticsNodes().isEmpty() }
            waitUntil(timeoutMillis = 5_000) {
                // The muted group is stored by its package name.
                runBlocking { GlobalContext.get().get<SettingsStore>().data.first() }.mutedNotificationGroups == setOf("org.example.games")
            }
        }
    }

    @Test
    fun batteryLevelComesFromTheBatteryBroadcast() {
        home {
            // Waits for the panel before sending, so the broadcast arrives while the panel is
            // shown.
            shows("Today")
            chargeBattery()
            shows("42% ⚡")
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun screenshotShowsEveryPart() {
        OpenMeteoServer().use { server ->
            System.setProperty("openmeteo.url", server.url)
            // US units and 24-hour time, set along with every other part for one full screenshot.
            settings { it.copy(weatherProvider = "openmeteo", measurementSystem = MeasurementSystem.UnitedStates, timeFormat = TimeFormat.TwentyFourHour) }
            startPlaying()
            // The digest holds the listener weakly (the system's binding keeps it alive): so does this test.
            val service = postNotifications()
            home {
                shows("Today")
                chargeBattery()
                addEvent("Dentist")
                // Every part must be on screen before anything is measured or captured.
                listOf("42% ⚡", "Dentist", "Partly cloudy", "Blue in Green", "news").forEach { shows(it) }
                // The five forecast days share the row, each day's max and min on one line.
                val temps = onAllNodes(textMatching("-?\\d+° -?\\d+°")).fetchSemanticsNodes()
                assertEquals(5, temps.size)
                for (node in temps) {
                    val layouts = mutableListOf<TextLayoutResult>()
                    // The action fills the list with the node's text layout; single() also fails
                    // unless there is exactly one.
                    node.config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
                    assertEquals(1, layouts.single().lineCount)
                }
                // PixelCopy goes through the hardware renderer: the home canvas is a RuntimeShader,
                // which a software Canvas refuses.
                val window = activity!!.window
                val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
                // -1 means the callback has not run yet; the callback stores PixelCopy's result
                // code.
                var copied = -1
                // The callback is posted through a handler on the main looper.
                PixelCopy.request(window, bitmap, { copied = it }, Handler(Looper.getMainLooper()))
                waitUntil { copied != -1 }
                assertEquals(PixelCopy.SUCCESS, copied)
                // Makes sure the folder exists before the PNG is written; PNG ignores the quality
                // of 100.
                File("target").mkdirs()
                File("target/home-panel.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            // Placed after the home block, so the service stays strongly reachable until the
            // capture is done.
            Reference.reachabilityFence(service)
        }
    }
}
