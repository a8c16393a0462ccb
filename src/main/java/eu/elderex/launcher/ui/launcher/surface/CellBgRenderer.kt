/*
 * Renders an AGSL pattern at a coarse grid resolution off-screen and returns a hardware Bitmap
 * that wraps the reader's buffer, so no pixels are read back to the CPU. render derives the grid
 * size from the pixel size and cellPixels(density), and ensureSize rebuilds the ImageReader and
 * points the HardwareRenderer at its surface when that size changes. Each fresh frame sets the
 * shader uniforms, records one full-grid rect into the RenderNode, draws synchronously and wraps
 * the newest Image. activeImage must stay open for as long as activeBitmap is handed out, so both
 * are replaced together and released before the reader.
 */
package eu.elderex.launcher.ui.launcher.surface

import android.graphics.Bitmap
import android.graphics.ColorSpace
import android.graphics.HardwareRenderer
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RenderNode
import android.graphics.RuntimeShader
import android.hardware.HardwareBuffer
import android.media.Image
import android.media.ImageReader
import kotlin.math.roundToInt

/**
 * Renders the cellular background off-screen: the shader draws into a
 * hardware-backed [ImageReader] via an off-screen [HardwareRenderer], and the
 * result is wrapped as a hardware [Bitmap] without a readback.
 */
internal class CellBgRenderer : AutoCloseable {
    /**
     * Compiled once; its uniforms are rewritten through configureBgShader on every fresh frame.
     */
    private val shader = RuntimeShader(CELL_BG_AGSL)
    private val paint = Paint().apply { setShader(shader) }
    /**
     * Content root of hardwareRenderer, re-recorded whenever a new frame is drawn.
     */
    private val renderNode = RenderNode("acmebg-cell")
    private val hardwareRenderer = HardwareRenderer().also { hr ->
        hr.setContentRoot(renderNode)
    }

    private var reader: ImageReader? = null
    /**
     * Kept open because activeBitmap wraps its hardware buffer; closed only when a newer image
     * replaces it, on resize, or in close.
     */
    private var activeImage: Image? = null
    /**
     * Grid dimensions of the current reader, not screen pixels.
     */
    private var width = 0
    private var height = 0

    private var activeBitmap: Bitmap? = null
    /**
     * NaN compares unequal to every float, so the reuse check cannot match on time until a frame
     * has stored a real value.
     */
    private var lastRenderedTime = Float.NaN
    /**
     * Copy of the palette last drawn; contentEquals against null is false.
     */
    private var lastPalette: IntArray? = null

    /**
     * Renders the cellular pattern off-screen. Returns the latest GPU bitmap,
     * or `null` when no frame could be produced yet.
     */
    fun render(
        widthPx: Float,
        heightPx: Float,
        density: Float,
        timeSeconds: Float,
        palette: IntArray,
    ): Bitmap? {
        // Example: 1080×2400 px with cellPx 8 gives a 135×300 grid; cellPx is floored at 1 and
        // each side at 1 so a zero or tiny size never yields an empty target.
        val cellPx = cellPixels(density).coerceAtLeast(1f)
        val w = (widthPx / cellPx).roundToInt().coerceAtLeast(1)
        val h = (heightPx / cellPx).roundToInt().coerceAtLeast(1)
        // A size change clears activeBitmap, which forces the reuse check below to fail.
        ensureSize(w, h)
        val rw = reader ?: return activeBitmap

        // Reuse the cached GPU bitmap verbatim while nothing has changed: same
        // target, same time, same palette. Per-frame rasterization only
        // happens when an input actually moved.
        // The time is compared exactly, so any change in time, palette or grid size triggers a
        // fresh frame.
        if (activeBitmap != null && w == width && h == height &&
            timeSeconds == lastRenderedTime && palette.contentEquals(lastPalette)
        ) return activeBitmap

        // Stored before drawing, so when this attempt yields no image but an older bitmap exists,
        // the same inputs on the next call return that older bitmap without redrawing.
        lastRenderedTime = timeSeconds
        // Copied so a caller mutating its array afterwards cannot make the next contentEquals
        // match by accident.
        lastPalette = palette.copyOf()

        // The shader is given the grid size as its resolution, so it works in grid pixels rather
        // than screen pixels.
        configureBgShader(shader, w.toFloat(), h.toFloat(), 1f, timeSeconds, palette, 1f)

        // Record the content root into the RenderNode.
        renderNode.setPosition(0, 0, w, h)
        // One rect covering the whole grid, drawn with the shader paint, sets every output pixel.
        val recording = renderNode.beginRecording(w, h)
        recording.drawRect(0f, 0f, w.toFloat(), h.toFloat(), paint)
        renderNode.endRecording()

        // Draw synchronously and wait until the frame is presented to the reader.
        hardwareRenderer.createRenderRequest().setWaitForPresent(true).syncAndDraw()

        // acquireLatestImage skips older queued images; null means nothing arrived, and the
        // previous bitmap is returned.
        val image = rw.acquireLatestImage() ?: return activeBitmap
        val hb = image.hardwareBuffer
        if (hb == null) {
            image.close()
            return activeBitmap
        }
        val result = Bitmap.wrapHardwareBuffer(
            hb,
            ColorSpace.get(ColorSpace.Named.SRGB),
        )
        // Only the HardwareBuffer handle from image.hardwareBuffer is closed here; the Image
        // itself stays open.
        hb.close()
        if (result == null) {
            image.close()
            return activeBitmap
        }
        // The previous image is closed only after the new bitmap exists, so every failure path
        // above can still return the old one.
        activeImage?.close()
        activeImage = image
        activeBitmap = result
        return result
    }

    /**
     * No-op while a reader of the same size exists; otherwise it drops the image and bitmap,
     * closes the old reader and builds a new one.
     */
    private fun ensureSize(w: Int, h: Int) {
        if (reader != null && width == w && height == h) return
        // Release the current image and the bitmap wrapping its buffer before the reader.
        activeImage?.close()
        activeImage = null
        activeBitmap = null
        reader?.close()
        width = w
        height = h
        // Up to 3 RGBA_8888 buffers that the GPU can render into and then sample as the wrapped
        // bitmap's texture.
        val r =
            ImageReader.newInstance(
                w,
                h,
                PixelFormat.RGBA_8888,
                3,
                HardwareBuffer.USAGE_GPU_COLOR_OUTPUT or HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE,
            )
        // The renderer must target the new surface before the next syncAndDraw.
        hardwareRenderer.setSurface(r.surface)
        reader = r
    }

    /**
     * Releases the image, then the reader, then the renderer, in the same order ensureSize uses.
     */
    override fun close() {
        activeImage?.close()
        activeImage = null
        activeBitmap = null
        reader?.close()
        reader = null
        hardwareRenderer.destroy()
    }
}

/**
 * Evaluated per grid pixel: two rotated octaves of value noise make a scalar field whose contour
 * lines get their width from the analytic gradient, are tinted from u_bg towards u_c0, u_c1 and
 * u_c2, and are then lit by a slowly drifting soft spot chosen by whether u_bg luminance is at
 * least 0.5; alpha is always 1.
 */
private const val CELL_BG_AGSL = """
uniform float2 u_res;
uniform float u_cell;
uniform float u_time;
uniform float u_speed;
uniform float u_scale;
uniform float u_contrast;
uniform float u_detail;
uniform float u_levels;
uniform float u_glow;
uniform float u_angle;
uniform float u_warp;
uniform float3 u_bg;
uniform float3 u_c0;
uniform float3 u_c1;
uniform float3 u_c2;
uniform float3 u_c3;

float hash21(float2 p) {
    p = mod(p, 289.0);
    return fract(sin(dot(p, float2(127.1, 311.7))) * 43758.5453123);
}

// Single-pass quintic value noise with exact analytical gradient (x = value, yz = d/dp)
float3 vnoiseGrad(float2 p) {
    float2 i = floor(p);
    float2 f = fract(p);
    float2 u = f * f * f * (f * (f * 6.0 - 15.0) + 10.0);
    float2 du = 30.0 * f * f * (f * (f - 2.0) + 1.0);

    float va = hash21(i);
    float vb = hash21(i + float2(1.0, 0.0));
    float vc = hash21(i + float2(0.0, 1.0));
    float vd = hash21(i + float2(1.0, 1.0));

    float k0 = va;
    float k1 = vb - va;
    float k2 = vc - va;
    float k3 = va - vb - vc + vd;

    float val = k0 + k1 * u.x + k2 * u.y + k3 * u.x * u.y;
    float2 grad = du * float2(k1 + k3 * u.y, k2 + k3 * u.x);
    return float3(val, grad);
}

half4 main(float2 fragCoord) {
    float2 uv = fragCoord / max(u_res, float2(1.0));
    float minDim = max(min(u_res.x, u_res.y), 1.0);
    float2 p = (fragCoord - 0.5 * u_res) / minDim;

    float2 drift = float2(u_time * 0.018, -u_time * 0.012);
    float2 q = p * 1.65 + drift;

    // 2 rotated octaves with analytical gradient (ultra-lightweight, zero extra field calls)
    float3 n1 = vnoiseGrad(q);
    float2 q2 = float2(0.80 * q.x + 0.60 * q.y, -0.60 * q.x + 0.80 * q.y) * 1.92 + float2(7.3, 11.1);
    float3 n2 = vnoiseGrad(q2);
    float2 g2 = float2(0.80 * n2.y - 0.60 * n2.z, 0.60 * n2.y + 0.80 * n2.z) * 1.92;

    float field = (n1.x * 0.65 + n2.x * 0.35);
    float2 gradVec = (n1.yz * 0.65 + g2 * 0.35) * (1.65 / minDim);
    float fw = length(gradVec);

    float density = 14.0;
    float scaled = field * density;
    float dist = abs(fract(scaled - 0.5) - 0.5) / max(fw * density, 0.0001);
    float line = 1.0 - smoothstep(0.0, 1.55, dist);

    float majorScaled = field * (density * 0.25);
    float majorDist = abs(fract(majorScaled - 0.5) - 0.5) / max(fw * density * 0.25, 0.0001);
    float majorLine = 1.0 - smoothstep(0.0, 1.95, majorDist);

    float isLight = step(0.5, dot(u_bg, float3(0.299, 0.587, 0.114)));
    float minorAlpha = mix(0.38, 0.26, isLight);
    float majorAlpha = mix(0.62, 0.44, isLight);

    float3 col = mix(u_bg, u_c0, smoothstep(0.25, 0.78, field));
    col = mix(col, u_c1, line * minorAlpha);
    col = mix(col, u_c2, majorLine * majorAlpha);

    // Soft ambient light spot, as on the landing page's canvas and in the other Acme apps:
    // white over the light palette, the contour blue over the dark one, resting a little up
    // and left of centre (there is no pointer to follow) and breathing very slowly.
    float aspect = u_res.x / max(u_res.y, 1.0);
    float2 spot = float2(0.34 + 0.05 * sin(u_time * 0.045), 0.30 + 0.04 * cos(u_time * 0.037));
    float pool = exp(-length((uv - spot) * float2(aspect, 1.0)) * 2.2);
    // Porcelain has no headroom above white, so the light reads as a cast rather than an add: the
    // pool is lifted a touch, and everything away from it settles a few percent deeper. Neutral —
    // the canvas hue is kept, never washed into a pale blue.
    float3 lit = col * mix(0.91, 1.0, pool) + float3(0.95, 0.98, 1.0) * pool * 0.06;
    float3 dark = col + u_c1 * pool * u_glow * 1.5;
    col = mix(dark, lit, isLight);

    // a 1/255 grain term against banding, as on the landing page
    float grain = (hash21(fragCoord) - 0.5) / 255.0;
    return half4(half3(clamp(col + grain, 0.0, 1.0)), 1.0);
}
"""
