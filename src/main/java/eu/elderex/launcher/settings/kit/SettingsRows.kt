/*
 * Builds the settings screen's rows, grouped cards and pick-one or edit-text dialogs in Compose.
 * Every row variant (plain, toggle, choice, checkbox, text) ends up as a SettingRowModel drawn by
 * SettingRow, with the string-based Setting turning text and icon ids into composables first.
 * ChoiceSetting and TextSetting each keep a remembered showDialog flag: a row tap sets it, and
 * dismissing or confirming clears it, which removes the dialog from composition. Light and dark
 * handling comes from the luminance of MaterialTheme's surface colour, split at 0.5, so rows,
 * cards and dialogs switch together when the theme changes.
 */
package eu.elderex.launcher.settings.kit

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import eu.elderex.launcher.R
import eu.elderex.launcher.design.Metrics
import eu.elderex.launcher.design.Space
import eu.elderex.launcher.design.Tokens
import eu.elderex.launcher.ui.component.Glyph
import eu.elderex.launcher.ui.component.PillSwitch

/**
 * Reads the visible text of a (label, value) option pair; the option lists in ChoiceSetting and
 * ChoiceDialog use this as the shown name.
 */
val <T> Pair<String, T>.label: String get() = first

/** What one settings row shows; drawn by [SettingRow]. */
class SettingRowModel(
    val titleContent: (@Composable () -> Unit)?,
    val summary: (@Composable () -> Unit)?,
    val icon: (@Composable () -> Unit)?,
    val control: (@Composable () -> Unit)?,
    val onClick: (() -> Unit)?,
    val enabled: Boolean,
    val surfaceColor: Color,
    val showChevron: Boolean = onClick != null,
)

/**
 * Reads the value half of an option pair; the dialog passes this to onSelect and compares it with
 * the current selection using ==.
 */
val <T> Pair<String, T>.value: T get() = second

/**
 * Draws one row: optional icon, a title column that takes the spare width, then either the control
 * or a chevron. The row's whole area, padding included, takes the tap when it is enabled and has
 * an onClick. Press feedback comes from the animated background instead of a ripple.
 */
@Composable
fun SettingRow(model: SettingRowModel) {
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // The press tint shows only on rows that have an onClick, so rows with nothing to tap keep
    // surfaceColor while being touched.
    val backgroundColor by animateColorAsState(
        targetValue = if (pressed && model.onClick != null) {
            MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f)
        } else {
            model.surfaceColor
        },
        label = "settings-row",
    )
    // This is the divider colour. A surface with luminance below 0.5 counts as
    // dark and gets a white line, otherwise black, both at 5% alpha.
    val dividerColor = MaterialTheme.colorScheme.surface.luminance().let { lum ->
        lum < 0.5f
    }.let { dark -> if (dark) Color.White else Color.Black }.copy(alpha = 0.05f)
    // A disabled row draws its title at half alpha. The summary sets dimFg below this, so it keeps
    // the same colour whether the row is enabled or not.
    val contentColor = if (model.enabled) Tokens.colors.fg else Tokens.colors.fg.copy(alpha = 0.5f)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(backgroundColor)
            // Hairline divider along the bottom edge
            .drawBehind {
                // The line is drawn half a pixel above the bottom with a one-pixel stroke, so it
                // covers exactly the last pixel row. For a row 56px tall it runs along y = 55.5
                // and fills 55 to 56.
                drawLine(
                    color = dividerColor,
                    start = Offset(0f, size.height - 0.5f),
                    end = Offset(size.width, size.height - 0.5f),
                    strokeWidth = 1f,
                )
            }
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = model.enabled && model.onClick != null,
                onClick = { model.onClick?.invoke() },
            )
            .defaultMinSize(minHeight = Metrics.row)
            .padding(horizontal = Space.m, vertical = Space.s),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon box is aligned to the top-start corner and gets end padding only, which puts
        // the gap between icon and text.
        if (model.icon != null) {
            Box(modifier = Modifier.padding(end = Space.m), contentAlignment = Alignment.TopStart) {
                model.icon.invoke()
            }
        }
        // weight(1f) lets the text column take all width the icon and control leave, which pushes
        // the control or chevron to the trailing edge.
        Column(modifier = Modifier.weight(1f)) {
            CompositionLocalProvider(LocalContentColor provides contentColor) {
                model.titleContent?.invoke()
                // The 2dp gap appears only when there is a summary, so single-line rows carry no
                // extra space under the title.
                if (model.summary != null) {
                    Spacer(Modifier.height(2.dp))
                    CompositionLocalProvider(LocalContentColor provides Tokens.colors.dimFg) {
                        model.summary.invoke()
                    }
                }
            }
        }
        // A control takes the place of the chevron. A row with both a control and an onClick
        // (toggle, checkbox) shows no chevron.
        if (model.control != null) {
            model.control.invoke()
        } else if (model.showChevron) {
            Glyph(R.drawable.chevron_right_24px, tint = Tokens.colors.dimFg)
        }
    }
}

/**
 * Wraps rows in a rounded, shadowed card, with an optional uppercased caption above it. The
 * content lambda runs in a plain Column, so the rows stack and each draws its own bottom divider.
 */
@Composable
fun SettingsGroup(title: String? = null, content: @Composable ColumnScope.() -> Unit) {
    val isDark = MaterialTheme.colorScheme.surface.luminance() < 0.5f
    // The card colour follows the same 0.5 luminance split as the rows: a fixed dark colour on
    // dark surfaces, white otherwise.
    val cardColor = if (isDark) Color(0xFF0D131E) else Color.White
    Column(modifier = Modifier.fillMaxWidth()) {
        if (title != null) {
            Text(
                text = title.uppercase(),
                modifier = Modifier.padding(start = 14.dp, end = 14.dp, bottom = Space.xs),
                color = Tokens.colors.dimFg,
                style = MaterialTheme.typography.labelMedium.copy(
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 1.2.sp,
                ),
            )
        }
        // The shadow uses the card's own corner radius so it follows the rounded outline, and its
        // alphas are higher on dark themes.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .shadow(
                    elevation = 6.dp,
                    shape = RoundedCornerShape(Metrics.cardRadius),
                    ambientColor = Color.Black.copy(alpha = if (isDark) 0.30f else 0.08f),
                    spotColor = Color.Black.copy(alpha = if (isDark) 0.45f else 0.14f),
                ),
            shape = RoundedCornerShape(Metrics.cardRadius),
            color = cardColor,
        ) {
            Column(content = content)
        }
    }
}

/**
 * Shows a list of options in a modal dialog. Tapping an option calls onSelect but does not close
 * the dialog; the caller must close it, as ChoiceSetting does. optionContent draws each option and
 * is told whether it is selected.
 */
@Composable
fun <T> ChoiceDialog(
    title: String,
    options: List<Pair<String, T>>,
    selected: T,
    optionContent: @Composable (Pair<String, T>, Boolean) -> Unit,
    onDismiss: () -> Unit,
    onSelect: (T) -> Unit,
) {
    val isDark = MaterialTheme.colorScheme.surface.luminance() < 0.5f
    // Same card colour choice as SettingsGroup, so the dialog matches the groups behind it.
    val dialogColor = if (isDark) Color(0xFF0D131E) else Color.White

    Dialog(onDismissRequest = onDismiss) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = Space.m)
                .shadow(
                    elevation = 12.dp,
                    shape = RoundedCornerShape(Metrics.cardRadius),
                    ambientColor = Color.Black.copy(alpha = if (isDark) 0.35f else 0.10f),
                    spotColor = Color.Black.copy(alpha = if (isDark) 0.55f else 0.18f),
                ),
            shape = RoundedCornerShape(Metrics.cardRadius),
            color = dialogColor,
        ) {
            Column(modifier = Modifier.fillMaxWidth()) {
                Text(
                    text = title.uppercase(),
                    modifier = Modifier.padding(start = 20.dp, top = Space.l, end = 20.dp, bottom = Space.xs),
                    color = Tokens.colors.dimFg,
                    style = MaterialTheme.typography.labelMedium.copy(
                        fontSize = 11.5.sp,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 1.2.sp,
                    ),
                )
                LazyColumn(modifier = Modifier.fillMaxWidth()) {
                    // An option is shown as selected when its value == selected. With no match
                    // nothing is marked, and with duplicate equal values each of them is marked.
                    items(options) { option ->
                        Box(modifier = Modifier.fillMaxWidth().clickable { onSelect(option.value) }) {
                            optionContent(option, option.value == selected)
                        }
                    }
                }
                Spacer(Modifier.height(Space.xs))
            }
        }
    }
}

/**
 * Composable-slot form of a row, passing everything straight to SettingRowModel. onClick defaults
 * to an empty lambda rather than null, so by default the row is tappable and shows a chevron; pass
 * null to get a static row.
 */
@Composable
fun Setting(
    title: @Composable () -> Unit,
    icon: @Composable (() -> Unit)? = null,
    onClick: (() -> Unit)? = { },
    control: @Composable (() -> Unit)? = null,
    summary: @Composable (() -> Unit)? = null,
    enabled: Boolean = true,
    surfaceColor: Color = Color.Transparent,
) {
    SettingRow(
        SettingRowModel(
            titleContent = title,
            summary = summary,
            icon = icon,
            control = control,
            onClick = onClick,
            enabled = enabled,
            surfaceColor = surfaceColor,
        ),
    )
}

/**
 * Text form of a row: title and summary become Text and an icon id becomes an accent-tinted Glyph.
 * A null summary or icon leaves that slot out of the row entirely.
 */
@Composable
fun Setting(
    title: String,
    summary: String? = null,
    icon: Int? = null,
    onClick: (() -> Unit)? = { },
    control: (@Composable () -> Unit)? = null,
    enabled: Boolean = true,
    surfaceColor: Color = Color.Transparent,
) {
    SettingRow(
        SettingRowModel(
            titleContent = { Text(title) },
            summary = summary?.let { s -> { Text(s) } },
            icon = icon?.let { i -> { Glyph(i, tint = Tokens.colors.accent) } },
            control = control,
            onClick = onClick,
            enabled = enabled,
            surfaceColor = surfaceColor,
        ),
    )
}

/**
 * A row with a trailing PillSwitch. Tapping the row or the switch calls onChange, and the row tap
 * sends !checked. The caller holds the state, so nothing changes until checked is passed back in.
 */
@Composable
fun ToggleSetting(
    title: String,
    icon: Int? = null,
    summary: String? = null,
    onChange: (Boolean) -> Unit,
    checked: Boolean,
    enabled: Boolean = true,
    surfaceColor: Color = Color.Transparent,
) {
    Setting(
        title = title,
        summary = summary,
        icon = icon,
        control = { PillSwitch(checked, onChange, enabled = enabled) },
        onClick = { onChange(!checked) },
        enabled = enabled,
        surfaceColor = surfaceColor,
    )
}

/**
 * A row that opens a ChoiceDialog on tap. By default its summary shows the selected option's
 * label; with options ("Small", 1) and ("Large", 2) and selected = 2 the summary is "Large", and
 * with no match it is null and no summary line is drawn.
 */
@Composable
fun <T> ChoiceSetting(
    title: String,
    options: List<Pair<String, T>>,
    selected: T,
    onSelect: (T) -> Unit,
    icon: Int? = null,
    summary: String? = options.firstOrNull { it.value == selected }?.label,
    surfaceColor: Color = Color.Transparent,
    enabled: Boolean = true,
    optionContent: @Composable (Pair<String, T>, Boolean) -> Unit = { option, isSelected ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = Space.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(text = option.label, modifier = Modifier.weight(1f), color = Tokens.colors.fg)
            RadioButton(selected = isSelected, onClick = null)
        }
    },
) {
    // Local to this call; it is lost if the row leaves composition, so an open dialog does not
    // survive that.
    var showDialog by remember { mutableStateOf(false) }

    Setting(
        title = title,
        summary = summary,
        icon = icon,
        onClick = { showDialog = true },
        enabled = enabled,
        surfaceColor = surfaceColor,
    )

    // Picking an option calls onSelect and then closes. Dismissing only closes, and onSelect is
    // not called.
    if (showDialog) {
        ChoiceDialog(
            title = title,
            options = options,
            selected = selected,
            optionContent = optionContent,
            onDismiss = { showDialog = false },
            onSelect = { value ->
                onSelect(value)
                showDialog = false
            },
        )
    }
}

/**
 * A row with a trailing Checkbox. Row tap and checkbox both go through onChange, the row with
 * !checked. accent, when given, sets only the checked colour. The row passes no icon or surface
 * colour, so it uses Setting's defaults.
 */
@Composable
fun CheckSetting(
    title: String,
    summary: String? = null,
    onChange: (Boolean) -> Unit,
    checked: Boolean,
    enabled: Boolean = true,
    accent: Color? = null,
) {
    Setting(
        title = title,
        summary = summary,
        control = {
            Checkbox(
                checked = checked,
                onCheckedChange = onChange,
                enabled = enabled,
                colors = if (accent != null) CheckboxDefaults.colors(checkedColor = accent) else CheckboxDefaults.colors(),
            )
        },
        onClick = { onChange(!checked) },
        enabled = enabled,
    )
}

/**
 * A row that opens a single-line text dialog. The summary defaults to the current value, so the
 * row shows what is stored.
 */
@Composable
fun TextSetting(
    title: String,
    value: String,
    onValueChange: (String) -> Unit,
    icon: Int? = null,
    summary: String? = value,
    enabled: Boolean = true,
    hint: String? = null,
    visualTransformation: androidx.compose.ui.text.input.VisualTransformation = androidx.compose.ui.text.input.VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
) {
    // Open state for the edit dialog; the edited text lives apart from it and is only handed out
    // on Save.
    var showDialog by remember { mutableStateOf(false) }

    Setting(
        title = title,
        summary = summary,
        icon = icon,
        onClick = { showDialog = true },
        enabled = enabled,
    )

    if (showDialog) {
        // Seeded from the current value each time the dialog opens
        var textField by remember(showDialog) { mutableStateOf(value) }
        // Save passes the edited text to onValueChange and closes. Cancel or an outside dismiss
        // closes without calling it, so the stored value is left as it was.
        AlertDialog(
            onDismissRequest = { showDialog = false },
            title = { Text(title, style = MaterialTheme.typography.titleLarge) },
            text = {
                OutlinedTextField(
                    value = textField,
                    onValueChange = { textField = it },
                    placeholder = hint?.let { { Text(it) } },
                    singleLine = true,
                    visualTransformation = visualTransformation,
                    keyboardOptions = keyboardOptions,
                    textStyle = MaterialTheme.typography.bodyLarge,
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    onValueChange(textField)
                    showDialog = false
                }) { Text("Save") }
            },
            dismissButton = {
                TextButton(onClick = { showDialog = false }) { Text("Cancel") }
            },
        )
    }
}
