package eu.elderex.launcher.design

import android.content.Context
import androidx.collection.LruCache
import androidx.compose.ui.text.font.DeviceFontFamilyName
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import eu.elderex.launcher.R

/** The device system's default headline font family — resolved from
 *  `config_headlineFontFamily`. Falls back to the generic SansSerif family when the resource is
 *  absent or blank. */
fun deviceHeadlineFont(context: Context): FontFamily {
    // getIdentifier returns 0 when the framework ("android" package) has no such string resource.
    val id = context.resources.getIdentifier("config_headlineFontFamily", "string", "android")
    if (id == 0) return FontFamily.SansSerif
    val name = context.resources.getString(id)
    if (name.isBlank()) return FontFamily.SansSerif
    // A device family name that can't be resolved throws here; fall back instead of crashing.
    return try { deviceFamily(name) } catch (_: IllegalArgumentException) { FontFamily.SansSerif }
}

fun deviceFamily(name: String): FontFamily {
    val weights = listOf(
        FontWeight.Thin, FontWeight.ExtraLight, FontWeight.Light, FontWeight.Normal,
        FontWeight.Medium, FontWeight.SemiBold, FontWeight.Bold, FontWeight.ExtraBold, FontWeight.Black,
    )
    // Each of nine weights gets a Normal and an Italic entry (18 fonts), so every weight and style
    // request matches a declared font.
    return FontFamily(weights.flatMap { w ->
        listOf(
            Font(DeviceFontFamilyName(name), weight = w, style = FontStyle.Normal),
            Font(DeviceFontFamilyName(name), weight = w, style = FontStyle.Italic),
        )
    })
}

/**
 * Holds up to 16 families, keyed by font resource and axis settings.
 */
private val fontCache = LruCache<String, FontFamily>(16)

/** Build a variable FontFamily for the given axis settings (same axes across all weights/styles). */
fun variableFont(fontRes: Int, axes: Map<String, Number> = emptyMap()): FontFamily {
    // Example: no axes gives "<id>/", {wdth=100} gives "<id>/wdth=100"; the same axes in another
    // map order produce a separate entry.
    val key = "$fontRes/" + axes.entries.joinToString(",") { "${it.key}=${it.value}" }
    fontCache.get(key)?.let { return it }
    val settings = axes.entries.map { FontVariation.Setting(it.key, it.value.toFloat()) }.toTypedArray()
    // Weight and style are passed into each entry's variation settings, so the font's axes follow
    // that entry; the custom axes are identical across all 18.
    val fonts = listOf(100, 200, 300, 400, 500, 600, 700, 800, 900).flatMap { w ->
        listOf(
            Font(fontRes, weight = FontWeight(w), style = FontStyle.Normal, variationSettings = FontVariation.Settings(FontWeight(w), FontStyle.Normal, *settings)),
            Font(fontRes, weight = FontWeight(w), style = FontStyle.Italic, variationSettings = FontVariation.Settings(FontWeight(w), FontStyle.Italic, *settings)),
        )
    }
    return FontFamily(fonts).also { fontCache.put(key, it) }
}

fun outfitFont() = variableFont(R.font.outfit)
