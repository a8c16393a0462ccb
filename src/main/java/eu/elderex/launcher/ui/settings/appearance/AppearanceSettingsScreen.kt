/*
 * Renders the appearance settings page from a view model's state and sends every change back
 * through its setters. Theme, accent colour, font and home background are collected as Compose
 * state, so each new value re-renders the page. The theme, font and background rows are choice
 * rows that call a setter directly. The accent row instead sets a local flag that shows a picker
 * dialog, and that dialog hands the picked colour to setAccent.
 */
package eu.elderex.launcher.ui.settings.appearance

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import eu.elderex.launcher.R
import eu.elderex.launcher.settings.kit.ChoiceSetting
import eu.elderex.launcher.settings.kit.Setting
import eu.elderex.launcher.settings.kit.SettingsGroup
import eu.elderex.launcher.settings.kit.SettingsPage
import eu.elderex.launcher.ui.settings.UiColorScheme
import eu.elderex.launcher.ui.theme.Accent

@Composable
fun AppearanceSettingsScreen() {
    // viewModel() returns the instance tied to the current owner, so the state below outlives each
    // recomposition of this function.
    val vm: AppearanceSettingsScreenVM = viewModel()
    // colorScheme can be null, and the theme row shows null as System.
    val colorScheme by vm.colorScheme.collectAsState()
    val canvas by vm.canvasStyle.collectAsState()
    val widgetPanels by vm.widgetPanels.collectAsState()
    val accentPresets = vm.accentPresets
    val selectedAccentRgb by vm.selectedAccentRgb.collectAsState()
    val fontOptions = vm.fontOptions
    val selectedFont by vm.selectedFont.collectAsState()

    // remember keeps the flag across recompositions but not across a configuration change, so an
    // open picker closes on rotation.
    var showAccentPicker by remember { mutableStateOf(false) }
    // The label is the display name of the first Accent whose swatch colour equals the stored
    // colour. A colour that matches no preset gets the custom-accent string.
    val selectedAccentName = Accent.entries
        .find { it.swatchRgb == selectedAccentRgb }?.displayName
        ?: stringResource(R.string.appearance_accent_custom)

    SettingsPage(title = stringResource(R.string.settings_appearance)) {
        item {
            SettingsGroup("theme & style") {
                // Each option pairs a localized label with the enum value passed to
                // setColorScheme.
                ChoiceSetting(
                    title = stringResource(R.string.appearance_theme),
                    options = listOf(
                        stringResource(R.string.appearance_theme_system) to UiColorScheme.System,
                        stringResource(R.string.appearance_theme_light) to UiColorScheme.Light,
                        stringResource(R.string.appearance_theme_dark) to UiColorScheme.Dark,
                    ),
                    selected = colorScheme ?: UiColorScheme.System,
                    onSelect = vm::setColorScheme,
                    icon = R.drawable.dark_mode_24px_filled,
                )
                // Tapping the row only opens the picker. The control draws a 24dp swatch of the
                // current colour with 2dp corners and a faint white border, so dark colours stay
                // visible.
                Setting(
                    title = stringResource(R.string.appearance_accent),
                    summary = selectedAccentName,
                    icon = R.drawable.palette_24px,
                    onClick = { showAccentPicker = true },
                    control = {
                        Box(
                            modifier = Modifier
                                .size(24.dp)
                                .background(Color(selectedAccentRgb), RoundedCornerShape(2.dp))
                                .border(1.dp, Color.White.copy(alpha = 0.25f), RoundedCornerShape(2.dp))
                        )
                    }
                )
                ChoiceSetting(
                    title = stringResource(R.string.appearance_font),
                    options = fontOptions,
                    selected = selectedFont,
                    onSelect = vm::setFont,
                    icon = R.drawable.straighten_24px,
                )
                // The stored background is one of the plain keys topography, glow or wallpaper,
                // and only the labels are localized.
                ChoiceSetting(
                    title = stringResource(R.string.appearance_home_background),
                    options = listOf(
                        stringResource(R.string.appearance_background_ncskbg) to "topography",
                        stringResource(R.string.appearance_background_glow) to "glow",
                        stringResource(R.string.appearance_background_wallpaper) to "wallpaper",
                    ),
                    selected = canvas,
                    onSelect = vm::setHomeBackground,
                    icon = R.drawable.image_search_24px,
                )
            }
        }
    }

    // The dialog is drawn outside SettingsPage. A pick goes to setAccent, and only onDismiss
    // clears the flag here.
    if (showAccentPicker) {
        AccentPickerDialog(
            presets = accentPresets,
            current = selectedAccentRgb,
            onPick = vm::setAccent,
            onDismiss = { showAccentPicker = false },
        )
    }
}
