package eu.elderex.launcher.ui.launcher.surface

import android.animation.ValueAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.RuntimeShader
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import eu.elderex.launcher.design.Tokens
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.sin

internal val SCRIM_DARK = Color.Transparent
internal val SCRIM_LIGHT = Color.Transparent

/**
 * Order must match the palette from buildBgPalette, because palette index i is written to
 * UNIFORM_NAMES[i].
 */
private val UNIFORM_NAMES = arrayOf("u_bg", "u_c0", "u_c1", "u_c2", "u_c3")

// 4x4 ordered-dither matrix, re-centred around zero and scaled by 0.9 so a dither cannot push a
// cell more than one palette step. Without it the contour bands show as flat slabs.
private val BAYER_4X4 = intArrayOf(0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5)
/**
 * Entry 0 gives (0 - 0.5) * 0.9 = -0.45 and entry 15 gives (15/16 - 0.5) * 0.9 = 0.39375, so every
 * offset stays inside (-0.5, 0.5).
 */
private val BAYER_OFFSETS = FloatArray(16) { (BAYER_4X4[it] / 16f - 0.5f) * 0.9f }

/**
 * Each contour line is anti-aliased by dividing the distance to the nearest band edge by the
 * field's screen-space gradient. Lines therefore keep a near-constant pixel width on steep and
 * flat slopes alike, but only while u_res is the drawn size in pixels. The max(..., 1.0) guards
 * keep a zero-size canvas from dividing by zero.
 */
private const val NCSK_BG_AGSL = """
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

    // Soft ambient light spot, as on the landing page's canvas and in the other NCSK apps:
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

/**
 * The launcher background: a contour-banded field whose palette is derived from the active [Tokens]
 * colours, so it follows light and dark themes.
 *
 * On API 33+ it is drawn by an AGSL RuntimeShader. On older devices a small CPU-rasterised banded
 * field is upscaled with nearest filtering instead.
 *
 * The field drifts slowly only while [animated] is set, [moving] is not, and backdrop animations are
 * enabled (see [rememberBackdropAnimationsEnabled]); otherwise it stays static.
 */
@Composable
fun NcskBg(
    modifier: Modifier = Modifier,
    animated: Boolean = true,
    moving: Boolean = false,
    padding: Dp = 0.dp,
) {
    // RuntimeShader exists only from API 33 (TIRAMISU).
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        ShaderNcskBg(modifier, animated, moving, padding)
    } else {
        CpuNcskBg(modifier, animated, moving, padding)
    }
}

/** Pre-API 33: dependency-free Canvas fallback — a small contour-banded field in a lookup buffer. */
@Composable
private fun CpuNcskBg(
    modifier: Modifier,
    animated: Boolean,
    moving: Boolean,
    padding: Dp,
) {
    val bg = MaterialTheme.colorScheme.background
    // Both paths use the same luminance threshold, so they pick the same palette for a given
    // theme.
    val dark = bg.luminance() < 0.5f
    // Remembered across pauses, so the animation resumes from where it stopped rather than from
    // zero.
    val clock = remember { mutableFloatStateOf(0f) }
    val pal = rememberBgPalette(dark)
    // The four band colours (palette entries 1..4), forced opaque.
    val palOpaque = remember(pal) {
        // 0xFF000000 is a Long literal, so it is narrowed to Int before the `or` sets alpha to
        // 255.
        intArrayOf(
            pal[1] or 0xFF000000.toInt(),
            pal[2] or 0xFF000000.toInt(),
            pal[3] or 0xFF000000.toInt(),
            pal[4] or 0xFF000000.toInt(),
        )
    }
    val scrim = if (dark) SCRIM_DARK else SCRIM_LIGHT
    val lifecycleOwner = LocalLifecycleOwner.current
    // rememberBackdropAnimationsEnabled() folds reduced-motion AND power-save: the low-power-mode
    // broadcast lands while the launcher is on screen, and without it the timer below would keep
    // waking the CPU for the whole session no matter what the user had just turned on.
    val animationsEnabled = rememberBackdropAnimationsEnabled()

    // Ticking clock, paused at the view boundary (repeatOnLifecycle(RESUMED)) so the timer cannot
    // wake the CPU while the launcher is off screen. Throttled to ~30 Hz (field directly rewritten).
    LaunchedEffect(animated, moving, animationsEnabled, lifecycleOwner) {
        // Returning leaves the clock at its last value, so the field freezes on its current frame.
        // The effect restarts whenever one of its keys changes.
        if (!animated || moving || !animationsEnabled) return@LaunchedEffect
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // Re-read on each resume, so time spent below RESUMED is never added to the clock.
            var last = SystemClock.uptimeMillis()
            while (true) {
                delay(33)
                val now = SystemClock.uptimeMillis()
                // Clamped to 1..50 ms so a late wake-up cannot make the field jump. At the nominal
                // 33 ms a tick advances the clock by about 0.0106, roughly 0.32 units a second.
                val dtSec = ((now - last) * 0.001f).coerceIn(0.001f, 0.05f)
                clock.floatValue += dtSec * 0.32f
                last = now
            }
        }
    }

    val density = LocalDensity.current
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
    ) {
        // Fixed cell size in pixels so the fragment count is bounded per device (not resolution-proportional).
        val cellPx = cellPixels(density.density).coerceAtLeast(1f)
        // Clamped so the bitmap stays between 64 and 480 columns (960 rows) whatever the screen. A
        // 1080 px wide view at 2 px cells wants 540 columns and gets 480, and the upscale
        // stretches the cells to fit.
        val cols = (with(density) { maxWidth.toPx() } / cellPx).toInt().coerceIn(64, 480)
        val rows = (with(density) { maxHeight.toPx() } / cellPx).toInt().coerceIn(64, 960)
        val pixels = remember(cols, rows) { IntArray(cols * rows) }
        val bitmap = remember(cols, rows) { Bitmap.createBitmap(cols, rows, Bitmap.Config.ARGB_8888) }
        val imageBitmap = remember(bitmap) { bitmap.asImageBitmap() }
        // Per-row / per-col / per-diagonal field values precomputed (O(cols+rows+diag)), so the
        // per-pixel loop below is pure array reads + a Bayer lookup — no per-pixel transcendentals.
        val rowD = remember(rows) { FloatArray(rows) }
        val colA = remember(cols) { FloatArray(cols) }
        // Sized cols + rows because it is read at x + y, whose largest value is cols + rows - 2.
        val diag = remember(cols, rows) { FloatArray(cols + rows) }
        Canvas(Modifier.fillMaxSize()) {
            // Read inside the draw lambda, so each tick triggers a redraw rather than a
            // recomposition.
            val t = clock.floatValue
            // Three summed waves, one value per column, per row and per anti-diagonal.
            for (x in 0 until cols) colA[x] = sin((x.toFloat() / cols * 2.4f + t) * 1.7f)
            for (y in 0 until rows) rowD[y] = sin((y.toFloat() / rows * 1.8f - t * 0.6f) * 2.1f)
            // The third wave varies along the anti-diagonal x + y.
            for (s in 0 until cols + rows) diag[s] = sin((s.toFloat() / cols * 1.5f + t * 0.4f) * 1.3f)

            for (y in 0 until rows) {
                val sd = rowD[y]
                val base = y * cols
                // Row-major index into the 4x4 matrix: (x and 3) is below 4 and rowBayer is a
                // multiple of 4, so the `or` acts as an add. The pattern repeats every 4 cells in
                // both directions.
                val rowBayer = (y and 3) * 4
                for (x in 0 until cols) {
                    // Band of the summed field plus the ordered dither.
                    val b = (colA[x] + sd + diag[x + y] + 3f) * BAND_SCALE + BAYER_OFFSETS[(x and 3) or rowBayer]
                    // The summed field spans 0..6, BAND_SCALE maps that to 0..4, and the dither
                    // widens it to about -0.45..4.39. toInt() truncates toward zero and the clamp
                    // folds 4.x into band 3, so every cell lands on palOpaque[0..3].
                    pixels[base + x] = palOpaque[b.toInt().coerceIn(0, 3)]
                }
            }
            // imageBitmap wraps this same Bitmap, so the fresh pixels are drawn without wrapping
            // it again.
            bitmap.setPixels(pixels, 0, cols, 0, 0, cols, rows)
            // Over-draw by 2px on every edge so FilterQuality.None nearest filtering can't reveal a
            // transparent background edge if upscaling lands a hair off-by-one.
            drawImage(
                imageBitmap,
                dstOffset = IntOffset(-2, -2),
                dstSize = IntSize(size.width.toInt() + 4, size.height.toInt() + 4),
                filterQuality = FilterQuality.None,
            )
            drawRect(scrim)
        }
    }
}

/** API 33+ path: the full AGSL fragment shader drawn onto a Canvas via nativeCanvas.drawRect. */
@Composable
private fun ShaderNcskBg(
    modifier: Modifier,
    animated: Boolean,
    moving: Boolean,
    padding: Dp,
) {
    val bg = MaterialTheme.colorScheme.background
    val dark = bg.luminance() < 0.5f
    // Compiled once and kept for the composable's lifetime; only its uniforms change per frame.
    val shader = remember { RuntimeShader(NCSK_BG_AGSL) }
    val paint = remember(shader) { Paint().apply { setShader(shader) } }
    val clock = remember { mutableFloatStateOf(0f) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // rememberBackdropAnimationsEnabled() folds reduced-motion AND power-save: the low-power-mode
    // broadcast lands while the launcher is on screen, and without it the timer below would keep
    // waking the CPU for the whole session no matter what the user had just turned on.
    val animationsEnabled = rememberBackdropAnimationsEnabled()

    // Ticking clock, paused at the view boundary (repeatOnLifecycle(RESUMED)) so a backgrounded
    // launcher stops the timer & recompositions entirely.
    LaunchedEffect(animated, moving, animationsEnabled, lifecycleOwner) {
        if (!animated || moving || !animationsEnabled) return@LaunchedEffect
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            var last = SystemClock.uptimeMillis()
            while (true) {
                delay(33) // ~30 Hz
                val now = SystemClock.uptimeMillis()
                // Clamped to 1..250 ms of real time, so a stalled frame moves the shader clock by
                // at most 0.25 s. Normally each tick adds about 0.033.
                val dt = (now - last).coerceIn(1L, 250L) * 0.001f
                clock.floatValue += dt
                last = now
            }
        }
    }

    val palette = rememberBgPalette(dark)
    Canvas(modifier = modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // All uniforms are set on every draw, ahead of the drawRect that samples them.
        configureBgShader(shader, size.width, size.height, 1f, clock.floatValue, palette, cellPx = 1f)
        // The shader paints the whole area in a single native draw.
        drawIntoCanvas { canvas ->
            canvas.nativeCanvas.drawRect(0f, 0f, size.width, size.height, paint)
        }
    }
}

/**
 * True when the launcher backdrop may animate: the system animator setting is on and the global
 * low-power mode is off. Re-checked on resume, and power-save changes are also picked up from the
 * system broadcast while the launcher is on screen.
 */
@Composable
fun rememberBackdropAnimationsEnabled(): Boolean {
    val context = LocalContext.current
    // A null service is treated as power save being off.
    val powerManager = remember(context) { context.getSystemService(PowerManager::class.java) }
    val powerSave = remember(powerManager) {
        mutableStateOf(powerManager?.isPowerSaveMode == true)
    }
    // False when the system animator duration scale is zero.
    val animationsAllowed = remember { mutableStateOf(ValueAnimator.areAnimatorsEnabled()) }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(context, powerManager, lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                powerSave.value = powerManager?.isPowerSaveMode == true
                animationsAllowed.value = ValueAnimator.areAnimatorsEnabled()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                // Reads the current mode from PowerManager instead of the intent, so every
                // broadcast simply re-syncs the state.
                powerSave.value = powerManager?.isPowerSaveMode == true
            }
        }
        // If registration fails, power-save changes are still picked up at the next ON_RESUME.
        runCatching {
            ContextCompat.registerReceiver(
                context,
                receiver,
                IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED),
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )
        }
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // Registration may have failed inside runCatching, and unregistering a receiver that
            // was never registered throws, so this call is guarded too.
            runCatching { context.unregisterReceiver(receiver) }
        }
    }
    // The backdrop stops if either the animator setting is off or power save is on.
    return animationsAllowed.value && !powerSave.value
}

// Five stops: the base fill, the contour ink, the two gradient tokens (in swapped order for the dark
// theme) and the accent.
internal fun buildBgPalette(dark: Boolean, accent: Color, gradA: Color, gradB: Color): IntArray {
    return if (dark) {
        val bg = Color(0xFF060A12)
        val ink = Color(0xFF0E1B30)
        intArrayOf(bg.toArgb(), ink.toArgb(), gradB.toArgb(), gradA.toArgb(), accent.toArgb())
    } else {
        val bg = Color(0xFFEDF2F9)
        val ink = Color(0xFFD8E5F4)
        intArrayOf(bg.toArgb(), ink.toArgb(), gradA.toArgb(), gradB.toArgb(), accent.toArgb())
    }
}

internal fun bgScrimColor(dark: Boolean): Int = if (dark) SCRIM_DARK.toArgb() else SCRIM_LIGHT.toArgb()

internal fun configureBgShader(shader: RuntimeShader, w: Float, h: Float, safeBottomDp: Float, time: Float, palette: IntArray, cellPx: Float) {
    shader.setFloatUniform("u_res", w, h)
    shader.setFloatUniform("u_cell", cellPx)
    shader.setFloatUniform("u_time", time)
    shader.setFloatUniform("u_speed", 0.4f)
    shader.setFloatUniform("u_scale", 1.35f)
    shader.setFloatUniform("u_contrast", 1.0f)
    shader.setFloatUniform("u_detail", 1.0f)
    shader.setFloatUniform("u_levels", 6f)
    shader.setFloatUniform("u_glow", 0.08f)
    shader.setFloatUniform("u_angle", (PI / 6.0).toFloat())
    shader.setFloatUniform("u_warp", 0.65f)
    for (i in 0 until 5) {
        val c = palette[i]
        // The ARGB int is split into 0..1 channels and alpha is dropped. For example, 0xFF060A12
        // gives about (0.024, 0.039, 0.071).
        val r = ((c shr 16) and 0xFF) / 255f
        val g = ((c shr 8) and 0xFF) / 255f
        val b = (c and 0xFF) / 255f
        shader.setFloatUniform(UNIFORM_NAMES[i], r, g, b)
    }
}

// The same five stops, rebuilt only when the theme or their owning tokens change.
@Composable
private fun rememberBgPalette(dark: Boolean): IntArray {
    val colors = Tokens.colors
    val accent = colors.accent
    val gradientStart = colors.gradientStart
    val gradientEnd = colors.gradientEnd
    return remember(dark, accent, gradientStart, gradientEnd) {
        buildBgPalette(dark, accent, gradientStart, gradientEnd)
    }
}

// Cell size of 2 dp, in pixels at [density]: the field is rasterised to a small bitmap and
// upscaled NEAREST (FilterQuality.None) so each cell's flat band survives the upscale crisply.
internal fun cellPixels(density: Float): Float = 2f * density

// Maps the summed field range (0..6) onto the four palette bands.
private const val BAND_SCALE = 0.6666667f
