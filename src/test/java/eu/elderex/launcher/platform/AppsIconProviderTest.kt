/*
 * Tests the launcher's icon content provider the way other apps reach it, through the content
 * resolver with content URIs on the provider's authority. Setup installs a test app and a stub
 * icon pack, then registers the provider. Each test customises the app through AppRegistry
 * overrides. It then reads back a label, a revision value, a single PNG icon, or a zip of
 * customised labels and icons. read() drains the provider's pipe by polling, because the writer
 * fills it from another thread.
 */
package eu.elderex.launcher.platform

import android.graphics.BitmapFactory
import android.net.Uri
import eu.elderex.launcher.stub.StubIconPack
import eu.elderex.launcher.ui.launcher.apps.AppRegistry
import eu.elderex.launcher.ui.launcher.apps.AppsTestKit
import eu.elderex.launcher.ui.launcher.apps.AppsTestKit.MAIL
import eu.elderex.launcher.ui.launcher.apps.PackIcon
import java.io.ByteArrayInputStream
import java.util.zip.ZipInputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** What other apps read from the launcher's icon provider, through the content resolver. */
// Native graphics: LauncherActivityInfo.getLabel measures glyphs to trim a label; the legacy
// graphics of Robolectric have none, and every app would be labelled with its package name.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class AppsIconProviderTest {
    @Before
    fun setUp() {
        AppsTestKit.fresh()
        AppsTestKit.installApp()
        StubIconPack.install(AppsTestKit.app)
        // Creates the provider and registers it under AUTHORITY, which every URI in these tests
        // uses.
        Robolectric.setupContentProvider(LauncherIconProvider::class.java, AUTHORITY)
    }

    @After
    fun tearDown() = stopKoin()

    /** Reads all a provider pipe delivers; the writer runs on its own thread. */
    private fun read(path: String): ByteArray? {
        val stream = AppsTestKit.app.contentResolver.openInputStream(Uri.parse("content://$AUTHORITY/$path"))
            ?: return null
        val out = java.io.ByteArrayOutputStream()
        val buf = ByteArray(8192)
        // Counts empty reads in a row. Ten of them, 50 ms apart, end the read, so about half a
        // second without data counts as the end. A read of -1 at end of stream also counts as
        // empty.
        var idle = 0
        while (idle < 10) {
            val n = stream.read(buf)
            if (n > 0) { out.write(buf, 0, n); idle = 0 } else { idle++; Thread.sleep(50) }
        }
        // Closing reaches into java.io.FileDescriptor, which Java 17 keeps closed to Robolectric.
        runCatching { stream.close() }
        return out.toByteArray()
    }

    private fun text(path: String) = read(path)?.toString(Charsets.UTF_8)

    @Test
    fun labelAndRevisionFollowACustomisation() {
        val key = AppsTestKit.entry().key
        val before = text("revision")
        // Before any customisation, the provider gives no stream for the app's label.
        assertNull(AppsTestKit.app.contentResolver.openInputStream(Uri.parse("content://$AUTHORITY/label?package=$MAIL")))

        AppRegistry.overrides().setLabel(key, "Post")

        assertEquals("Post", text("label?package=$MAIL"))
        // The revision value changes after a customisation, so a reader can compare it to tell
        // when to fetch again.
        assertNotEquals(before, text("revision"))
    }

    @Test
    fun customReturnsAZipWithTheLabelsAndIcons() {
        val key = AppsTestKit.entry().key
        AppRegistry.overrides().setLabel(key, "Post")
        AppRegistry.overrides().setIcon(key, PackIcon(StubIconPack.PACKAGE, "mail"))

        val entries = LinkedHashMap<String, ByteArray>()
        // The size query asks for 96 px icons; the width assertion below checks it.
        ZipInputStream(ByteArrayInputStream(read("custom?size=96")!!)).use { zip ->
            while (true) entries[(zip.nextEntry ?: break).name] = zip.readBytes()
        }
        // labels.tsv holds one line per customised app: package, tab, label, newline.
        assertEquals("$MAIL\tPost\n", entries["labels.tsv"]!!.toString(Charsets.UTF_8))
        val png = entries["icons/$MAIL.png"]!!
        assertEquals(96, BitmapFactory.decodeByteArray(png, 0, png.size).width)
    }

    @Test
    fun iconIsServedAtTheAskedSizeAndRedrawnAfterAnIconChange() {
        val plain = read("icon?package=$MAIL&size=64")!!
        // The size parameter is the bitmap's height as well, so a 64 request yields a 64 px
        // square.
        assertEquals(64, BitmapFactory.decodeByteArray(plain, 0, plain.size).height)

        AppRegistry.overrides().setIcon(AppsTestKit.entry().key, PackIcon(StubIconPack.PACKAGE, "mail"))
        val custom = read("icon?package=$MAIL&size=64")!!
        // Pixel (32, 32) is the centre of a 64 px icon. A non-zero value there, with bytes that
        // differ from the plain icon, shows the pack icon was drawn.
        val pixel = BitmapFactory.decodeByteArray(custom, 0, custom.size).getPixel(32, 32)
        assertTrue(pixel != 0 && !plain.contentEquals(custom))
    }

    private companion object {
        /**
         * Must equal the authority the provider is registered under in setUp.
         */
        const val AUTHORITY = "eu.elderex.launcher.icons"
    }
}
