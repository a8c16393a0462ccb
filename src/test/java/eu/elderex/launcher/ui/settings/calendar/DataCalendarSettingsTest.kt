/*
 * Walks a new user through the home-screen calendar settings with SettingsScreens, then checks the
 * outcome on CalendarSync's shared source. Two tests type CalDAV settings into the page's dialogs.
 * One syncs against a local DataRadicale server, then narrows the data by excluding a calendar and
 * by clearing the URL. The other leaves out the password and expects the failure message. The
 * third fills StubCalendarProvider with one calendar and one event, then follows the event from
 * the page to search to the calendar app's intent. Before each test, CalendarSync's static fields
 * are cleared and init runs again, so each test reads a source bound to its own application.
 */
package eu.elderex.launcher.ui.settings.calendar

import android.Manifest
import android.content.ContentValues
import android.content.Intent
import android.provider.CalendarContract
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import eu.elderex.launcher.R
import eu.elderex.launcher.stubs.StubCalendarProvider
import eu.elderex.launcher.ui.launcher.calendar.CalendarSync
import eu.elderex.launcher.ui.launcher.calendar.DataRadicale
import eu.elderex.launcher.ui.launcher.calendar.open
import eu.elderex.launcher.ui.settings.SettingsScreens
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Settings → Home screen → Calendar, used as a new user would, against Radicale and the device provider. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class DataCalendarSettingsTest {
    private val app get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * This is a getter, so each read asks CalendarSync for its source again and gets the one that
     * init made for this test.
     */
    private val source get() = CalendarSync.source()

    @Before
    fun freshCalendarSource() {
        // Robolectric keeps static state between tests: start the calendar source on this test's app.
        listOf("appContext", "sourceInstance").forEach { ReflectionHelpers.setStaticField(CalendarSync::class.java, it, null) }
        CalendarSync.init(app)
    }

    @After
    fun tearDown() {
        stopKoin()
    }

    /**
     * Reaches the calendar page the way the settings menu does: the home-screen page first, then
     * its Calendar section.
     */
    private fun SettingsScreens.openCalendarPage() {
        open(R.string.settings_page_homescreen)
        tap(text(R.string.section_calendar))
    }

    /** Settings are written in the background: waits for the row, then types [value] into its dialog. */
    private fun SettingsScreens.enter(row: String, value: String) {
        awaitText(row)
        tap(row)
        // The open dialog's text field must be the only node with a set-text action, because
        // onNode fails the test when none or several nodes match.
        ui.onNode(hasSetTextAction()).performTextReplacement(value)
        tap("Save")
    }

    /**
     * Polls for up to 30 s until some node shows the text; if none ever does, waitUntil throws and
     * the test fails. It checks only presence, so a text that already appears elsewhere on screen
     * passes at once.
     */
    private fun SettingsScreens.awaitText(text: String) =
        ui.waitUntil(timeoutMillis = 30_000) { ui.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Takes a fresh snapshot of the upcoming titles on every call, so it can be polled inside
     * waitUntil.
     */
    private fun titles() = source.upcoming.value.map { it.title }

    @Test
    fun syncedCalDavCalendarsFeedSearchAndAgendaUntilExcludedOrUrlCleared() = DataRadicale().use { server ->
        // The page toasts the sync result, which needs its coroutine back on the main thread.
        SettingsScreens.run(mainThreadEffects = true) {
            openCalendarPage()
            tap("CalDAV Sync")
            enter("Server URL", server.url)
            enter("Username", "alice")
            enter("Password", "secret")
            // Settings are saved in the background, so the test waits for the username to show as
            // saved before it syncs.
            awaitText("alice")
            tap("Sync Now")
            // DataRadicale serves two calendars, and the page then lists both by name.
            awaitText("Synced 2 calendars")
            awaitText("Work")
            awaitText("Home")

            // The recurring stand-up (COUNT=3) is expanded into three occurrences.
            assertEquals(3, runBlocking { source.search("standup") }.size)
            // The query is lower case and the title is not, so this also checks that search
            // ignores case.
            assertEquals(listOf("Piano lesson"), runBlocking { source.search("piano") }.map { it.title })
            // Before any calendar is excluded, upcoming events from both calendars are present.
            assertTrue(titles().containsAll(listOf("Dentist", "Standup", "Holiday", "Piano lesson")))

            // Tapping a listed calendar excludes it; the change reaches the source asynchronously,
            // hence the wait that follows.
            tap("Home")
            ui.waitUntil(timeoutMillis = 10_000) { "Piano lesson" !in titles() }
            assertEquals(emptyList<Any>(), runBlocking { source.search("piano") })
            // Events of the calendar that is still included stay in the list.
            assertTrue("Dentist" in titles())

            // Clearing the URL empties the CalDAV list.
            enter("Server URL", "")
            // Waits for the Work row to disappear, so the source is asked only after the cleared
            // URL has taken effect.
            ui.waitUntil(timeoutMillis = 10_000) { ui.onAllNodesWithText("Work").fetchSemanticsNodes().isEmpty() }
            assertEquals(emptyList<Any>(), runBlocking { source.getCalDavCalendars() })
        }
    }

    /**
     * Only the URL and username are entered, so the sync stops at the missing password; this test
     * starts no server.
     */
    @Test
    fun syncWithoutPasswordReportsMissingCredentials() = SettingsScreens.run(mainThreadEffects = true) {
        openCalendarPage()
        tap("CalDAV Sync")
        enter("Server URL", "https://dav.example.com")
        enter("Username", "alice")
        awaitText("alice")
        tap("Sync Now")
        awaitText("Sync failed: CalDAV credentials missing")
    }

    @Test
    fun deviceCalendarIsListedSearchedAndOpensTheCalendarApp() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR)
        // Registers the stub under the calendar authority, so CalendarContract URIs resolve to it
        // for the rest of the test.
        val provider = StubCalendarProvider.install()
        // insert returns the row's content URI; its last path segment is the new id, which becomes
        // the event's CALENDAR_ID.
        val calendar = provider.insert(CalendarContract.Calendars.CONTENT_URI, ContentValues().apply {
            put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Family")
            put(CalendarContract.Calendars.ACCOUNT_NAME, "me@example.com")
            put(CalendarContract.Calendars.CALENDAR_COLOR, 0xFF00AA00.toInt())
        })!!.lastPathSegment!!.toLong()
        // The event begins one hour (3 600 000 ms) from now and lasts one hour, so it is still
        // ahead when searched.
        val begin = System.currentTimeMillis() + 3_600_000
        val event = provider.insert(CalendarContract.Events.CONTENT_URI, ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, calendar)
            put(CalendarContract.Events.TITLE, "Family dinner")
            put(CalendarContract.Events.DTSTART, begin)
            put(CalendarContract.Events.DTEND, begin + 3_600_000)
        })!!.lastPathSegment!!.toLong()

        SettingsScreens.run {
            openCalendarPage()
            // The page lists the device calendar both by display name and by account.
            show("Family").assertExists()
            show("me@example.com").assertExists()
        }

        val found = runBlocking { source.search("dinner") }
        assertEquals(listOf("Family dinner"), found.map { it.title })
        // open returns true here, and Robolectric records the activity it started instead of
        // launching it.
        assertTrue(found.single().open(app))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        // The view intent points at the provider's events URI, with the id that insert returned.
        assertEquals("content://com.android.calendar/events/$event", started.dataString)
    }
}
