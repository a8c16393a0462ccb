package eu.elderex.launcher.ui.icon

import android.content.ComponentName
import eu.elderex.launcher.stub.StubIconPack
import eu.elderex.launcher.ui.launcher.apps.AppsTestKit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

/** Icon packs as the package manager knows them: their appfilter, variants and search. */
@RunWith(RobolectricTestRunner::class)
class AppsIconPackTest {
    @Before
    fun setUp() {
        AppsTestKit.fresh()
        StubIconPack.install(AppsTestKit.app)
    }

    @After
    fun tearDown() = stopKoin()

    @Test
    fun packIconsForAnAppIncludeItsVariants() {
        val app = AppsTestKit.app
        assertEquals(listOf(StubIconPack.PACKAGE), IconPacks.installedPacks(app))
        val icons = IconPacks.iconsFor(app, ComponentName("com.example.mail", "com.example.mail.MainActivity"))
        // "mailbox" is not a variant of "mail": only "_..." or digits extend a name.
        assertEquals(listOf("mail", "mail_alt", "mail_2"), icons.map { it.drawableName })
        // A short class name in the appfilter matches too.
        val camera = IconPacks.iconsFor(app, ComponentName("com.example.camera", "com.example.camera.CameraActivity"))
        assertEquals(listOf("camera"), camera.map { it.drawableName })
    }

    @Test
    fun searchFindsDrawablesByName() {
        assertEquals(
            listOf("mail", "mail_2", "mail_alt", "mailbox"),
            IconPacks.searchIcons(AppsTestKit.app, "MAIL").map { it.drawableName },
        )
        assertEquals(emptyList<String>(), IconPacks.searchIcons(AppsTestKit.app, " ").map { it.drawableName })
    }
}
