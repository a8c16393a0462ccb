/*
 * Runs a live wallpaper whose engines draw an animated or flat background and report matching
 * system colors. Each engine mirrors the stored settings into its own fields and listens to a
 * shared configuration counter. On every settings value or counter change it calls
 * notifyColorsChanged and redraws. Becoming visible starts a Choreographer loop, posted 33 ms
 * apart, that advances timeSeconds and calls drawFrame. drawFrame locks a hardware canvas and
 * draws a rendered bitmap or a flat fill, then a scrim. The companion starts the system picker for
 * this service and tries two fallbacks.
 */
package eu.elderex.launcher.platform

import android.animation.ValueAnimator
import android.app.WallpaperColors
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.Build
import android.os.PowerManager
import android.service.wallpaper.WallpaperService
import android.view.Choreographer
import android.view.SurfaceHolder

import androidx.compose.ui.graphics.Color

import eu.elderex.launcher.ui.launcher.surface.CellBgRenderer
import eu.elderex.launcher.ui.launcher.surface.bgScrimColor
import eu.elderex.launcher.ui.launcher.surface.buildBgPalette
import eu.elderex.launcher.ui.settings.SettingsStore
import eu.elderex.launcher.ui.settings.UiColorScheme

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

import org.koin.android.ext.android.inject

import android.graphics.Color as AndroidColor

/**
 * A live wallpaper that draws the NCSK background, so a wallpaper picker can
 * preview it and set it as the system wallpaper.
 *
 * On Android 13+ frames are rendered by [CellBgRenderer] and animated while
 * visible; older versions fill the surface with the palette's base color.
 * Animation stops when the screen is off, battery saver is on or animations
 * are disabled. Colors follow [eu.elderex.launcher.ui.settings.SettingsStore].
 */
class NcskBgWallpaperService : WallpaperService() {

    /**
     * Injected through Koin and read by every engine this service creates.
     */
    val settingsStore: SettingsStore by inject()
    /** Bumped on every configuration change, so the colors refresh (e.g. on a day/night flip). */
    private val configRevision = MutableStateFlow(0)

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The first change yields 1, so collectors that skip 0 react only to real changes and not
        // to the initial value.
        configRevision.value = configRevision.value + 1
    }

    /**
     * Each call makes an independent engine, for example a preview and the set wallpaper, with its
     * own scope and clock but a shared configRevision.
     */
    override fun onCreateEngine(): Engine = BgEngine()

    private inner class BgEngine : Engine() {
        // Main.immediate keeps field writes from the collectors on the main thread, where the
        // frame callbacks also run. SupervisorJob stops a failing collector from cancelling its
        // sibling.
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        private val choreographer by lazy { Choreographer.getInstance() }
        // May be null; shouldAnimate treats null as interactive and not in power-save mode.
        private val powerManager by lazy { getSystemService(PowerManager::class.java) }
        /** The background renderer; only created on Android 13+. */
        private var cellRenderer: CellBgRenderer? = null
        // Filtering is off, so stretching the bitmap into the surface rect does not smooth its
        // pixels.
        private val bitmapPaint = Paint().apply { isFilterBitmap = false }

        // Live settings, mirrored from SettingsStore by the observer in onCreate.
        private var themeMode: UiColorScheme = UiColorScheme.System
        private var brandPalette = true
        // These defaults last until the first settings value arrives. They equal the light brand
        // values in currentPalette.
        private var accentColor = 0xFF234F8C.toInt()
        private var gradientFrom = 0xFF4E7DB3.toInt()
        private var gradientTo = 0xFF1E447A.toInt()

        private var visible = false
        // Keeps frameCallback posted at most once at a time.
        private var frameScheduled = false
        // Animation clock passed to the renderer. It only moves forward and is never reset.
        private var timeSeconds = 0f
        private var lastFrameNanos = 0L
        // Stays null until onComputeColors first runs, so the first time the engine becomes
        // visible it always notifies.
        private var lastReportedDark: Boolean? = null

        private val frameCallback = object : Choreographer.FrameCallback {
            override fun doFrame(frameTimeNanos: Long) {
                // Cleared first so that scheduleNextFrame at the end can post again.
                frameScheduled = false
                if (!shouldAnimate()) return
                // A zero timestamp marks the first frame after showing. It draws without advancing
                // time, so a long hidden gap adds nothing.
                if (lastFrameNanos == 0L) {
                    lastFrameNanos = frameTimeNanos
                    drawFrame()
                } else {
                    // Converts nanoseconds to seconds and clamps to 1–250 ms. A 33 ms gap adds
                    // 0.033 s, and a 2 s stall adds only 0.25 s.
                    val dt = ((frameTimeNanos - lastFrameNanos) * 1e-9f).coerceIn(1f / 1000f, 0.25f)
                    timeSeconds += dt
                    lastFrameNanos = frameTimeNanos
                    drawFrame()
                }
                // The loop continues only while shouldAnimate still holds.
                scheduleNextFrame()
            }
        }

        override fun onCreate(holder: SurfaceHolder) {
            super.onCreate(holder)
            // The renderer exists only where drawFrame uses it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                cellRenderer = CellBgRenderer()
            }
            scope.launch {
                // Each collected value updates all five fields before a single color report and
                // redraw.
                settingsStore.observe { it }.collect { s ->
                    themeMode = s.themeMode
                    brandPalette = s.brandPalette
                    accentColor = s.accentColor
                    gradientFrom = s.gradientFrom
                    gradientTo = s.gradientTo
                    notifyColorsChanged()
                    if (visible) drawFrame()
                }
            }
            scope.launch {
                // StateFlow hands the current value to a new collector, so revision 0 is skipped.
                configRevision.collect { rev ->
                    if (rev > 0) {
                        notifyColorsChanged()
                        if (visible) drawFrame()
                    }
                }
            }
        }

        override fun onSurfaceCreated(holder: SurfaceHolder) {
            super.onSurfaceCreated(holder)
            // Draws a still frame even when hidden so the surface has content, but starts the loop
            // only if visible.
            drawFrame()
            if (visible) scheduleNextFrame()
        }

        override fun onSurfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            super.onSurfaceChanged(holder, format, width, height)
            // drawFrame reads surfaceFrame, so this redraw fills the new size.
            drawFrame()
        }

        override fun onVisibilityChanged(v: Boolean) {
            visible = v
            if (v) {
                // In System mode the night bits may have flipped while hidden; colors are
                // re-reported only when the result differs from the last report.
                val dark = isDarkTheme()
                if (dark != lastReportedDark) notifyColorsChanged()
                // Makes the next doFrame treat itself as the first frame.
                lastFrameNanos = 0L
                drawFrame()
                scheduleNextFrame()
            } else {
                stopFrames()
            }
        }

        override fun onSurfaceDestroyed(holder: SurfaceHolder) {
            // Removes any pending callback before the surface goes away.
            stopFrames()
            super.onSurfaceDestroyed(holder)
        }

        override fun onDestroy() {
            stopFrames()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The version check mirrors creation in onCreate.
                cellRenderer?.close()
                cellRenderer = null
            }
            // Cancels both collectors started in onCreate.
            scope.cancel()
            super.onDestroy()
        }

        override fun onComputeColors(): WallpaperColors {
            val dark = isDarkTheme()
            // Lets onVisibilityChanged tell whether a theme flip needs a new report.
            lastReportedDark = dark
            val p = currentPalette(dark)
            // Dark reports palette entries 0, 2 and 3 with the dark-theme hint; light reports
            // entries 0, 1 and 2 with the dark-text hint.
            return if (dark) {
                WallpaperColors(
                    AndroidColor.valueOf(p[0]),
                    AndroidColor.valueOf(p[2]),
                    AndroidColor.valueOf(p[3]),
                    WallpaperColors.HINT_SUPPORTS_DARK_THEME,
                )
            } else {
                WallpaperColors(
                    AndroidColor.valueOf(p[0]),
                    AndroidColor.valueOf(p[1]),
                    AndroidColor.valueOf(p[2]),
                    WallpaperColors.HINT_SUPPORTS_DARK_TEXT,
                )
            }
        }

        // Animation also stops when ValueAnimator reports animators as disabled, such as at a zero
        // animator duration scale.
        private fun shouldAnimate(): Boolean =
            visible &&
                (powerManager?.isInteractive != false) &&
                (powerManager?.isPowerSaveMode != true) &&
                ValueAnimator.areAnimatorsEnabled()

        private fun scheduleNextFrame() {
            if (!shouldAnimate() || frameScheduled) return
            frameScheduled = true
            // A fixed 33 ms delay gives roughly 30 frames per second instead of one frame per
            // vsync.
            choreographer.postFrameCallbackDelayed(frameCallback, 33L)
        }

        private fun stopFrames() {
            if (frameScheduled) {
                choreographer.removeFrameCallback(frameCallback)
                frameScheduled = false
            }
        }

        private fun isDarkTheme(): Boolean = when (themeMode) {
            UiColorScheme.Dark -> true
            UiColorScheme.Light -> false
            // Reads the night bits from this service's current resources configuration.
            UiColorScheme.System ->
                (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                    Configuration.UI_MODE_NIGHT_YES
        }

        private fun currentPalette(dark: Boolean): IntArray {
            // With brandPalette set, the stored colors are ignored and fixed light or dark values
            // are used. Otherwise the stored ARGB ints apply in both themes.
            val accent = if (brandPalette) {
                Color(if (dark) 0xFF6F9DD1 else 0xFF234F8C)
            } else {
                Color(accentColor)
            }
            val from = if (brandPalette) {
                Color(if (dark) 0xFF7AA6D6 else 0xFF4E7DB3)
            } else {
                Color(gradientFrom)
            }
            val to = if (brandPalette) {
                Color(if (dark) 0xFF4376B8 else 0xFF1E447A)
            } else {
                Color(gradientTo)
            }
            return buildBgPalette(dark, accent, from, to)
        }

        /** Renders one frame into the hardware surface (rendered bitmap on 13+, flat fill otherwise). */
        private fun drawFrame() {
            val holder = surfaceHolder
            val surface = holder.surface
            // The surface may be missing or released between callbacks; the frame is then silently
            // skipped.
            if (surface == null || !surface.isValid) return
            val frame = holder.surfaceFrame
            val w = frame.width().toFloat()
            val h = frame.height().toFloat()
            // An empty frame leaves nothing to draw into and nothing to size the bitmap from.
            if (w <= 0f || h <= 0f) return

            val dark = isDarkTheme()
            val palette = currentPalette(dark)
            val scrim = bgScrimColor(dark)
            val density = resources.displayMetrics.density

            // lockHardwareCanvas can throw; a failure skips this frame instead of crashing the
            // engine.
            val canvas: Canvas? = runCatching { holder.lockHardwareCanvas() }.getOrNull()
            if (canvas == null) return
            try {
                // Android 13+ draws the rendered bitmap; otherwise (or if rendering
                // yields nothing) the palette's base color is used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // The renderer receives the surface size, density, clock and palette; a null
                    // result falls back to the flat fill.
                    val bmp = cellRenderer?.render(w, h, density, timeSeconds, palette)
                    if (bmp != null) {
                        // A null source rect stretches the whole bitmap over the surface.
                        canvas.drawBitmap(bmp, null, Rect(0, 0, w.toInt(), h.toInt()), bitmapPaint)
                    } else {
                        canvas.drawColor(palette[0])
                    }
                } else {
                    canvas.drawColor(palette[0])
                }
                // The scrim covers every frame, including the flat fill.
                canvas.drawColor(scrim)
            } finally {
                // Posting always runs, even if drawing throws, and its own failure is swallowed.
                runCatching { holder.unlockCanvasAndPost(canvas) }
            }
        }
    }

    companion object {
        /**
         * Opens the system picker for this wallpaper, falling back to the generic
         * live-wallpaper chooser, then the wallpaper picker, on devices that
         * don't expose them.
         */
        fun launchPicker(context: Context) {
            val component = ComponentName(context, NcskBgWallpaperService::class.java)
            // The component extra opens this service's preview directly. NEW_TASK is needed
            // because the context may not be an activity.
            val set = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
                .putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, component)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // startActivity throws when no activity handles the intent; runCatching turns that
            // into the fallback path.
            val ok = runCatching { context.startActivity(set) }.isSuccess
            if (!ok) {
                val chooser = Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                val chosen = runCatching { context.startActivity(chooser) }.isSuccess
                if (!chosen) {
                    // The result of this last attempt is ignored; if it fails, nothing opens.
                    runCatching {
                        context.startActivity(
                            Intent(Intent.ACTION_SET_WALLPAPER).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    }
                }
            }
        }
    }
}
