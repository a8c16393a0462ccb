/*
 * Exercises AppOverrides through AppRegistry.overrides(). Each change is written to
 * ncsk/app-overrides.json, can be read back by a fresh AppOverrides on the same file, bumps
 * CustomizationRevision once and broadcasts the package that changed. It also shows that a change
 * that alters nothing is not counted, and that an unreadable file yields no overrides.
 */
package eu.elderex.launcher.ui.launcher.apps

import java.io.File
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

/** The rules the app customisations rest on: the overrides file and the revision signal. */
@RunWith(RobolectricTestRunner::class)
class AppsOverridesTest {
    private val file get() = File(AppsTestKit.app.filesDir, "ncsk/app-overrides.json")

    @Before
    fun setUp() = AppsTestKit.fresh()

    @After
    fun tearDown() = stopKoin()

    @Test
    fun changesAreSavedReadBackAndSignalled() {
        val overrides = AppRegistry.overrides()
        val revision = CustomizationRevision.value
        // The label is padded; the read-back below expects it trimmed to Mail.
        overrides.setLabel("app://a:A", "  Mail ")
        overrides.setVisibility("app://b:B", AppVisibility.SearchOnly)

        // A second instance on the same file proves the writes reached disk; its change callback
        // is left empty.
        val reread = AppOverrides(file) {}.all.value
        assertEquals(AppOverride(label = "Mail"), reread["app://a:A"])
        assertEquals(AppOverride(visibility = AppVisibility.SearchOnly), reread["app://b:B"])
        // There is one bump per setter call: one for the label change and one for the visibility
        // change.
        assertEquals(revision + 2, CustomizationRevision.value)
        val sent = shadowOf(AppsTestKit.app).broadcastIntents.last()
        assertEquals("eu.elderex.launcher.action.CUSTOMIZATIONS_CHANGED", sent.action)
        assertEquals("b", sent.getStringExtra("package"))
    }

    @Test
    fun resettingEveryFieldDropsTheEntryAndARepeatChangesNothing() {
        val overrides = AppRegistry.overrides()
        overrides.setLabel("app://a:A", "Mail")
        // A blank label clears the label, and with no other field set the whole entry leaves the
        // file.
        overrides.setLabel("app://a:A", " ")
        assertFalse(file.readText().contains("app://a:A"))
        val revision = CustomizationRevision.value
        overrides.setVisibility("app://a:A", AppVisibility.Hidden)
        overrides.setVisibility("app://a:A", AppVisibility.Hidden)
        assertEquals(revision + 1, CustomizationRevision.value)
    }

    @Test
    fun aCorruptFileStartsEmpty() {
        file.parentFile!!.mkdirs()
        file.writeText("{not json")
        assertTrue(AppOverrides(file) {}.all.value.isEmpty())
    }
}
