/*
 * Checks installCrashLog: an uncaught exception on any thread is appended to crash.txt and then
 * passed on to the handler that was the default before it. install sets a recording handler first,
 * so the crash log wraps it. tearDown restores the original handler and stops Koin.
 */
package eu.elderex.launcher.platform

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartCrashLogTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val crashFile = File(context.getExternalFilesDir(null) ?: context.filesDir, "crash.txt")
    /**
     * Read when the test object is built, before install swaps handlers, so tearDown can put back
     * the handler that was active before this test.
     */
    private val original = Thread.getDefaultUncaughtExceptionHandler()
    private val handedOn = mutableListOf<Throwable>()

    @Before
    fun install() {
        // The handler passes crashes on to the earlier one; here that records them.
        Thread.setDefaultUncaughtExceptionHandler { _, error -> handedOn += error }
        installCrashLog(context)
    }

    @After
    fun tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(original)
        stopKoin()
    }

    private fun crashOnAThread(message: String) {
        Thread({ throw IllegalStateException(message) }, "worker").apply { start(); join() }
    }

    @Test
    fun uncaughtExceptionLandsInCrashTxt() {
        crashOnAThread("boom one")
        crashOnAThread("boom two")
        val log = crashFile.readText()
        assertTrue(log.contains("(worker)") && log.contains("IllegalStateException: boom one"))
        assertTrue(log.contains("boom two"))
        assertEquals(listOf("boom one", "boom two"), handedOn.map { it.message })
    }

    @Test
    fun crashTxtStartsOverPast256Kb() {
        crashFile.parentFile?.mkdirs()
        // This writes 300,000 characters, above the 256 KB limit the test name gives, so the next
        // crash must replace the file instead of appending to it.
        crashFile.writeText("old".repeat(100_000))
        crashOnAThread("fresh")
        val log = crashFile.readText()
        assertFalse(log.contains("old"))
        assertTrue(log.contains("fresh"))
    }
}
