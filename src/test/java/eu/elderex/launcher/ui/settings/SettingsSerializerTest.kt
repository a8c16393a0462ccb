/*
 * Round-trips Settings through SettingsSerializer with in-memory streams. Defaults are written as
 * "{}", missing keys read back as their defaults and unknown keys are skipped. Gesture actions are
 * stored as objects tagged by "type", and an unknown type reads as NoAction. Input that is not
 * JSON fails with DataStore's CorruptionException.
 */
package eu.elderex.launcher.ui.settings

import androidx.datastore.core.CorruptionException
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** The stored settings format: JSON that only holds what differs from the defaults. */
class SettingsSerializerTest {
    private val serializer = SettingsSerializer()

    /**
     * readFrom and writeTo suspend, so each call blocks until the stream is done.
     */
    private fun read(json: String): Settings = runBlocking { serializer.readFrom(json.byteInputStream()) }

    private fun write(settings: Settings): String =
        ByteArrayOutputStream().also { runBlocking { serializer.writeTo(settings, it) } }.toString()

    @Test
    fun defaultsAreWrittenAsAnEmptyObjectAndReadBack() {
        assertEquals("{}", write(Settings()))
        assertEquals(Settings(), read("{}"))
        assertEquals(Settings(), serializer.defaultValue)
    }

    @Test
    fun missingFieldsTakeTheirDefaultsAndUnknownFieldsAreSkipped() {
        // "retired" is unknown and ignored, and type "launch_app" reads as GestureAction.Launch
        // with its key.
        val settings = read("""{"homeColumns":4,"swipeUp":{"type":"launch_app","key":"app://a:b"},"retired":1}""")
        assertEquals(Settings(homeColumns = 4, swipeUp = GestureAction.Launch("app://a:b")), settings)
    }

    @Test
    fun gestureAssignmentsRoundTripAndAnUnknownTypeReadsAsNoAction() {
        // Launch(null) and a Feed with a package must both survive a write and read.
        val settings = Settings(swipeLeft = GestureAction.Feed("com.feed"), doubleTap = GestureAction.Launch(null))
        assertEquals(settings, read(write(settings)))
        assertEquals(GestureAction.NoAction, read("""{"swipeDown":{"type":"teleport"}}""").swipeDown)
    }

    /**
     * DataStore treats this exception as a corrupt file rather than a plain read failure.
     */
    @Test(expected = CorruptionException::class)
    fun aFileThatIsNotJsonIsReportedAsCorrupt() {
        read("not json")
    }
}
