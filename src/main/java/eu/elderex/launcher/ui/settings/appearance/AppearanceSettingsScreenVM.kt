/*
 * Exposes the launcher's appearance settings from the injected SettingsStore as StateFlows and
 * writes changes back through it. Each flow maps one field of the observed settings and is shared
 * in viewModelScope only while collected. Until the store emits, each flow holds the fixed initial
 * value passed to stateIn. Each setter replaces one field through edit with a data-class copy.
 */
package eu.elderex.launcher.ui.settings.appearance

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import eu.elderex.launcher.ui.settings.SettingsStore
import eu.elderex.launcher.ui.settings.UiColorScheme
import eu.elderex.launcher.ui.theme.Accent
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class AppearanceSettingsScreenVM : ViewModel(), KoinComponent {
    /**
     * Koin resolves this lazily, but the flow initializers below read it during construction, so
     * the store is resolved when the view model is created.
     */
    private val settings: SettingsStore by inject()

    /**
     * Its initial value is null, unlike the other flows, so collectors must handle a scheme that
     * has not loaded yet.
     */
    val colorScheme = settings.observe { it.themeMode }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(), null)

    /** Accent presets as (display name, swatch, swatch). */
    val accentPresets: List<Triple<String, Int, Int>> = Accent.entries.map {
        // Both color slots receive the same swatchRgb, so reading either one gives the same value.
        Triple(
            it.displayName,
            it.swatchRgb,
            it.swatchRgb,
        )
    }

    val brandPalette = settings.observe { it.brandPalette }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(), true)

    val selectedAccentRgb = settings.observe { it.accentColor }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(), -14463092)

    val selectedGradientStartRgb = settings.observe { it.gradientFrom }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(), -11633229)

    val selectedGradientEndRgb = settings.observe { it.gradientTo }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(), -14793606)

    val selectedMutedRgb = settings.observe { it.mutedColor }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(), -10193006)

    /**
     * Pairs map a label to a stored key. The second element is what setFont should receive and
     * what selectedFont emits, for example "outfit".
     */
    val fontOptions = listOf(
        "Outfit" to "outfit",
        "System" to "system",
        "Serif" to "serif",
        "Monospace" to "monospace",
    )
    val selectedFont = settings.observe { it.typeface }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(), "outfit")

    val canvasStyle = settings.observe { it.canvasStyle }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(), "wallpaper")

    val widgetPanels = settings.observe { it.widgetPanels }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(), true)

    // ── Setters ────────────────────────────────────────────────

    fun setColorScheme(scheme: UiColorScheme) {
        settings.edit { it.copy(themeMode = scheme) }
    }

    fun setBrandPalette(enabled: Boolean) {
        settings.edit { it.copy(brandPalette = enabled) }
    }

    /**
     * This makes two separate edits, switching brandPalette off before storing the accent, so
     * picking an accent always disables the brand palette.
     */
    fun setAccent(argb: Int) { setBrandPalette(false); settings.edit { it.copy(accentColor = argb) } }
    fun setGradientStart(argb: Int) { settings.edit { it.copy(gradientFrom = argb) } }
    fun setGradientEnd(argb: Int) { settings.edit { it.copy(gradientTo = argb) } }
    fun setMuted(argb: Int) { settings.edit { it.copy(mutedColor = argb) } }

    fun setFont(font: String) {
        settings.edit { it.copy(typeface = font) }
    }

    /**
     * Writes canvasStyle, the field the canvasStyle flow observes, which starts as "wallpaper".
     */
    fun setHomeBackground(kind: String) {
        settings.edit { it.copy(canvasStyle = kind) }
    }
}
