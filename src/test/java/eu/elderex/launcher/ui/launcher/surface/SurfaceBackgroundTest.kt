package eu.elderex.launcher.ui.launcher.surface

import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.HardwareRenderer
import android.graphics.PixelFormat
import android.graphics.RenderNode
import android.hardware.HardwareBuffer
import android.media.ImageReader
import android.view.View
import android.os.Looper
import eu.elderex.launcher.platform.LauncherActivity
import eu.elderex.launcher.ui.settings.SettingsStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.File
import java.time.Duration

/** Each canvas style draws its own background behind the home panel (PNGs under target/). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SurfaceBackgroundTest {
    @After
    fun tearDown() {
        stopKoin()
    }

    private fun shot(style: String): Bitmap {
        runBlocking { GlobalContext.get().get<SettingsStore>().update { it.copy(canvasStyle = style) } }
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        SurfaceController.store = null
        val controller = Robolectric.buildActivity(LauncherActivity::class.java, home).setup()
        // Settings load on a background thread: let real time pass until the surface is up.
        val deadline = System.currentTimeMillis() + 20_000
        while (SurfaceController.store == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val bitmap = capture(controller.get().window.decorView)
        val file = File("target/surface-canvas-$style.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("SURFACE canvas $style: ${file.absolutePath}")
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return bitmap
    }

    /** Draws [view] through the GPU path as the window does (the topography is a RuntimeShader). */
    private fun capture(view: View): Bitmap {
        val node = RenderNode("surface-shot").apply { setPosition(0, 0, view.width, view.height) }
        view.draw(node.beginRecording(view.width, view.height))
        node.endRecording()
        val usage = HardwareBuffer.USAGE_GPU_COLOR_OUTPUT or HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE
        val reader = ImageReader.newInstance(view.width, view.height, PixelFormat.RGBA_8888, 1, usage)
        val renderer = HardwareRenderer().apply { setSurface(reader.surface); setContentRoot(node) }
        renderer.createRenderRequest().setWaitForPresent(true).syncAndDraw()
        shadowOf(Looper.getMainLooper()).idle()
        val image = checkNotNull(reader.acquireLatestImage()) { "no frame rendered" }
        val plane = image.planes[0]
        val bitmap = Bitmap.createBitmap(plane.rowStride / plane.pixelStride, view.height, Bitmap.Config.ARGB_8888)
        bitmap.copyPixelsFromBuffer(plane.buffer)
        image.close()
        reader.close()
        renderer.destroy()
        return bitmap
    }

    @Test
    fun eachCanvasStyleDraws() {
        // With the animator scale at zero the backdrop clock stands still: each style draws its first frame.
        ReflectionHelpers.callStaticMethod<Unit>(ValueAnimator::class.java, "setDurationScale", ClassParameter.from(Float::class.javaPrimitiveType, 0f))
        // "aurora" is a style this version doesn't know (say, from a newer version's backup).
        val shots = listOf("topography", "glow", "wallpaper", "aurora").map(::shot)
        // Two points well away from the home panel's content: each style paints them differently.
        val samples = shots.map { bmp -> listOf(bmp.getPixel(4, bmp.height - 4), bmp.getPixel(bmp.width - 4, bmp.height / 2)) }
        assertEquals(3, samples.toSet().size)
        // The unknown style is drawn as the topography.
        assertEquals(samples[0], samples[3])
    }
}
