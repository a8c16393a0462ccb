package eu.elderex.launcher.platform

import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import android.view.PixelCopy
import androidx.compose.ui.platform.AndroidUiDispatcher
import eu.elderex.launcher.ui.launcher.surface.Panel
import eu.elderex.launcher.ui.launcher.surface.SurfaceController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor

/**
 * The start command (README, "Start"): creates LauncherApplication, starts LauncherActivity with a
 * HOME intent on a phone-sized screen, lets it settle and saves a PNG of its window to the path it
 * prints.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartLauncherTest {
    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun startsOnTheHomeScreen() {
        freshComposeDispatcher()
        SurfaceController.store = null
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val activity = Robolectric.buildActivity(LauncherActivity::class.java, home).setup().get()
        settle { SurfaceController.store != null }

        assertNotNull("Koin started", GlobalContext.getOrNull())
        assertEquals("surface drawn on its home panel", Panel.Home, SurfaceController.store?.state?.panel)

        // PixelCopy draws through Robolectric's hardware renderer: the home canvas is a RuntimeShader,
        // which a software Canvas refuses.
        val view = activity.window.decorView
        val shot = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        var copied = -1
        PixelCopy.request(activity.window, shot, { copied = it }, Handler(Looper.getMainLooper()))
        settle { copied != -1 }
        assertEquals(PixelCopy.SUCCESS, copied)
        val file = File("target/launcher-home.png").absoluteFile
        file.parentFile?.mkdirs()
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Launcher home screen (${view.width}x${view.height}): $file")
    }
}

/**
 * Compose keeps one main-thread dispatcher per JVM, bound to the Choreographer of the first test;
 * Robolectric makes a new Choreographer for each test, so the old one's frames never come. Points
 * the dispatcher and its frame clock at this test's Choreographer and clears its pending flags.
 */
internal fun freshComposeDispatcher() {
    val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    val choreographer = Choreographer.getInstance()
    ReflectionHelpers.setField(dispatcher, "choreographer", choreographer)
    ReflectionHelpers.setField(dispatcher.frameClock, "choreographer", choreographer)
    ReflectionHelpers.setField(dispatcher, "scheduledTrampolineDispatch", false)
    ReflectionHelpers.setField(dispatcher, "scheduledFrameDispatch", false)
}

/**
 * Runs the main looper (frames, animations, coroutines) until [done] holds or 20 s of real time
 * pass (settings are read on an IO thread), then for one more second of looper time.
 */
internal fun settle(done: () -> Boolean = { true }) {
    val looper = shadowOf(Looper.getMainLooper())
    val deadline = System.currentTimeMillis() + 20_000
    do {
        looper.idleFor(Duration.ofMillis(100))
        Thread.sleep(10)
    } while (!done() && System.currentTimeMillis() < deadline)
    repeat(10) { looper.idleFor(Duration.ofMillis(100)) }
}
