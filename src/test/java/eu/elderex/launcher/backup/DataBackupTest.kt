/*
 * Drives the backup settings page end to end under Robolectric. One test exports the settings and
 * an app label override to a zip, changes both, and restores them. Other tests write zips with
 * other format strings, or plain text, and check how the restore sheet reacts. A last test checks
 * the format comparison directly. pick() answers the document picker with a temp file for both
 * export and restore. The app registry's static state is reset before each test and Koin is
 * stopped after it, so each test starts on its own application.
 */
package eu.elderex.launcher.backup

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import eu.elderex.launcher.R
import eu.elderex.launcher.ui.launcher.apps.AppRegistry
import eu.elderex.launcher.ui.launcher.apps.CustomizationRevision
import eu.elderex.launcher.ui.settings.Settings
import eu.elderex.launcher.ui.settings.SettingsScreens
import eu.elderex.launcher.ui.settings.SettingsSerializer
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Settings → Backup: export to a file the user picks, then inspect and restore files. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class DataBackupTest {
    /**
     * The customisation key that the label override is stored under in the app registry's
     * overrides.
     */
    private val key = "app://com.example.mail"
    /**
     * JUnit makes a new instance for each test, so each test gets its own temp file, which
     * tearDown deletes. This file stands for the document the user picks.
     */
    private val file = File.createTempFile("backup", ".ncsk")

    @Before
    fun freshRegistry() {
        // Robolectric keeps static state between tests: start the app registry on this test's app.
        listOf("appContext", "sourceInstance", "overridesInstance").forEach { ReflectionHelpers.setStaticField(AppRegistry::class.java, it, null) }
        ReflectionHelpers.setStaticField(CustomizationRevision::class.java, "appContext", null)
        AppRegistry.init(androidx.test.core.app.ApplicationProvider.getApplicationContext())
    }

    @After
    fun tearDown() {
        stopKoin()
        file.delete()
    }

    /** Answers the document picker the page opened with [file]. */
    private fun SettingsScreens.pick() {
        // Waiting first lets the page start its picker request before the shadow activity is asked
        // for it.
        ui.waitForIdle()
        // Robolectric cannot close a file descriptor it opened for writing on Java 17, so writes go
        // to the file directly.
        shadowOf(ui.activity!!.contentResolver).registerOutputStreamSupplier(Uri.fromFile(file)) { file.outputStream() }
        val activity = shadowOf(ui.activity!!)
        // This takes the most recent request started for a result. If the page started none, it is
        // null and the next line throws.
        val request = activity.nextStartedActivityForResult
        // RESULT_OK with the file's URI is the answer the page would get from a real picker.
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        ui.waitForIdle()
    }

    /**
     * Export and restore run asynchronously, so this waits up to ten seconds for any node
     * containing the text. waitUntil throws on timeout, which fails the test.
     */
    private fun SettingsScreens.await(text: String) =
        ui.waitUntil(timeoutMillis = 10_000) { ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Text alone could match other nodes saying Restore, so the Button role is required as well.
     */
    private val restoreButton = hasText("Restore") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)

    private fun SettingsScreens.openFile() {
        open(R.string.settings_page_backup)
        tap(text(R.string.preference_restore))
        pick()
    }

    /** A backup file as another version of the app would write it. */
    private fun writeBackup(format: String, settings: Settings) = ZipOutputStream(file.outputStream()).use { zip ->
        zip.putNextEntry(ZipEntry("settings.json")); runBlocking { SettingsSerializer().writeTo(settings, zip) }; zip.closeEntry()
        zip.putNextEntry(ZipEntry("meta"))
        zip.write(JSONObject().put("device", "Pixel").put("timestamp", 0L).put("format", format).put("versionName", "9").toString().toByteArray())
        zip.closeEntry()
    }

    @Test
    fun exportThenRestoreBringsSettingsAndCustomisationBack() = SettingsScreens.run {
        // These values differ from the ones set after export, so only a working restore can bring
        // them back.
        runBlocking { store.update { it.copy(hideStatusBar = true, typeface = "serif") } }
        AppRegistry.overrides().setLabel(key, "Post")
        open(R.string.settings_page_backup)
        tap(text(R.string.preference_backup))
        pick()
        await(text(R.string.backup_complete))
        ZipFile(file).use { zip ->
            assertEquals(setOf("settings.json", "overrides.json", "meta"), zip.entries().toList().map { it.name }.toSet())
            // The app writes format 1.0, the version that compatibility() calls fully compatible.
            assertEquals("1.0", JSONObject(zip.getInputStream(zip.getEntry("meta")).reader().readText()).getString("format"))
        }

        runBlocking { store.update { it.copy(hideStatusBar = false, typeface = "sans") } }
        AppRegistry.overrides().setLabel(key, "Mailbox")
        restart()
        openFile()
        // The restore sheet lists the exporting device. Here that is this test device's
        // Build.MODEL, shown once the file's details have been read.
        await(Build.MODEL)
        // A file with the same format shows no minor-version warning.
        ui.onNodeWithText(text(R.string.restore_different_minor_version)).assertDoesNotExist()
        // The sheet grew from its spinner to the details while it opened, and still came fully up.
        ui.waitForIdle()
        ui.onNodeWithText(Build.MODEL, substring = true).assertIsDisplayed()
        ui.onNode(restoreButton).assertIsDisplayed().performClick()
        await(text(R.string.restore_complete))
        assertTrue(settings.hideStatusBar)
        assertEquals("serif", settings.typeface)
        assertEquals("Post", AppRegistry.overrides().label(key))
    }

    @Test
    fun newerMinorFormatIsPartlyCompatibleAndStillRestores() = SettingsScreens.run {
        // Same major and a higher minor: the sheet warns, but restore is still offered and applies
        // the settings.
        writeBackup("1.3", Settings(typeface = "mono"))
        openFile()
        await(text(R.string.restore_different_minor_version))
        ui.onNode(restoreButton).performClick()
        await(text(R.string.restore_complete))
        assertEquals("mono", settings.typeface)
    }

    @Test
    fun newerMajorFormatIsIncompatibleWithoutRestoreButton() = SettingsScreens.run {
        // Major 2 is incompatible. No restore button is offered, and the settings stay as they
        // were.
        writeBackup("2.0", Settings(typeface = "mono"))
        openFile()
        await(text(R.string.restore_incompatible_file, text(R.string.app_name)))
        ui.onNode(restoreButton).assertDoesNotExist()
        assertFalse(settings.typeface == "mono")
    }

    @Test
    fun fileThatIsNotABackupIsUnreadable() = SettingsScreens.run {
        // Text that is not a zip is reported as an invalid file.
        file.writeText("just some notes")
        openFile()
        await(text(R.string.restore_invalid_file))
        ui.onNode(restoreButton).assertDoesNotExist()
    }

    @Test
    fun formatCompatibilityFollowsMajorAndMinorVersion() {
        assertEquals(BackupCompatibility.Compatible, BackupFormat.compatibility("1.0"))
        assertEquals(BackupCompatibility.PartiallyCompatible, BackupFormat.compatibility("1.3"))
        // Only "1.x" with a numeric minor passes. Another major, a bare number, a non-numeric
        // minor and the empty string are all incompatible; the first argument of assertEquals
        // names the failing case.
        for (format in listOf("2.0", "0.9", "1", "1.x", "")) {
            assertEquals(format, BackupCompatibility.Incompatible, BackupFormat.compatibility(format))
        }
    }
}
