/*
 * Shows a dialog for choosing an accent colour, either by tapping one of the preset swatches or by
 * building a custom colour in HSV space. Hue, saturation and value are held as Compose state
 * seeded from `current`. The saturation-value square and the hue strip change that state through
 * pointer gestures. The preview swatch, hex label and Apply button all read the single colour
 * derived from it. Choosing a preset or pressing Apply calls onPick before onDismiss, so the
 * caller receives the colour before the dialog closes.
 */
package eu.elderex.launcher.ui.settings.appearance

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.window.Dialog

import eu.elderex.launcher.R

/**
 * Only the middle Int of each preset triple is used, as an ARGB swatch colour; the String and
 * nullable Int are ignored here. `current` is compared for exact equality with each swatch to mark
 * the selected one.
 */
@Composable
fun AccentPickerDialog(
    presets: List<Triple<String, Int, Int?>>,
    current: Int,
    onPick: (Int) -> Unit,
    onDismiss: () -> Unit,
    title: String? = null,
) {
    // Start the custom picker from the currently selected colour
    val hsv = remember(current) { FloatArray(3).also { android.graphics.Color.colorToHSV(current, it) } }
    // Keyed on `current`, so a new current colour resets all three components, while user edits
    // survive recompositions that keep the same current. For example, opaque red 0xFFFF0000 seeds
    // hue 0, saturation 1 and value 1.
    var hue by remember(current) { mutableFloatStateOf(hsv[0]) }
    var sat by remember(current) { mutableFloatStateOf(hsv[1]) }
    var value by remember(current) { mutableFloatStateOf(hsv[2]) }
    // Last measured pixel size of the saturation-value square; it starts at zero, and applySv
    // ignores touches until a real size has been recorded.
    var square by remember { mutableStateOf(IntSize.Zero) }

    // Rebuilt on every recomposition from the three components, with alpha left at fully opaque.
    val preview = Color.hsv(hue, sat, value)

    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = RoundedCornerShape(2.dp),
            color = MaterialTheme.colorScheme.surfaceContainer,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.onSurface.copy(alpha = 0.1f)),
        ) {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Text(
                    title ?: stringResource(R.string.appearance_accent),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium.copy(letterSpacing = 0.22.em),
                )

                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Selection uses exact integer equality, so a custom colour that matches no
                    // preset highlights none, and duplicate swatches are highlighted together.
                    presets.forEach { (_, swatch, _) ->
                        val selected = swatch == current
                        Box(
                            Modifier
                                .size(34.dp)
                                .clip(RoundedCornerShape(2.dp))
                                .background(Color(swatch))
                                .border(
                                    if (selected) 2.dp else 1.dp,
                                    if (selected) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.2f),
                                    RoundedCornerShape(2.dp),
                                )
                                .clickable {
                                    // onPick runs before onDismiss, so the picked colour is
                                    // delivered even if dismissing removes this dialog from
                                    // composition.
                                    onPick(swatch); onDismiss()
                                }
                        )
                    }
                }

                Divider()

                Text(
                    stringResource(R.string.appearance_accent_custom),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium.copy(letterSpacing = 0.22.em),
                )

                // S-V square: saturation from left to right, brightness from top to bottom
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(150.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(
                            Brush.horizontalGradient(
                                listOf(Color.White, Color.hsv(hue, 1f, 1f))
                            )
                        )
                        .background(
                            Brush.verticalGradient(listOf(Color.Transparent, Color.Black))
                        )
                        .onSizeChanged { square = it }
                        .pointerInput(hue) {
                            // Keyed on hue, so the detector restarts whenever hue changes;
                            // `square` is read when each event arrives, so it always uses the
                            // latest measured size.
                            detectDragGestures(
                                onDragStart = { off ->
                                    applySv(off, square) { s, v ->
                                        sat = s; value = v
                                    }
                                },
                                onDrag = { change, _ ->
                                    applySv(change.position, square) { s, v ->
                                        sat = s; value = v
                                    }
                                },
                            )
                        }
                        .pointerInput(hue) {
                            // A plain tap without movement never starts a drag, so taps are
                            // handled by a separate detector that feeds the same mapping.
                            detectTapGestures(
                                onTap = { off ->
                                    applySv(off, square) { s, v ->
                                        sat = s; value = v
                                    }
                                },
                            )
                        },
                )

                // Hue strip
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(16.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(
                            Brush.horizontalGradient(
                                (0..360 step 20).map { Color.hsv(it.toFloat(), 1f, 1f) }
                            )
                        )
                        .pointerInput(Unit) {
                            // `size` here is the strip's own pointer-input size. For example, x =
                            // 75 on a 300 px strip gives 0.25 × 360 = 90. Clamping means dragging
                            // past either end yields 0 or 360, and both are red. The detector is
                            // keyed on Unit because this mapping depends on no other state.
                            detectDragGestures(onDrag = { change, _ ->
                                hue = (change.position.x / size.width).coerceIn(0f, 1f) * 360f
                            })
                        }
                        .pointerInput(Unit) {
                            detectTapGestures(onTap = { off ->
                                hue = (off.x / size.width).coerceIn(0f, 1f) * 360f
                            })
                        },
                )

                // Preview row + actions
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Box(
                        Modifier
                            .size(28.dp)
                            .clip(RoundedCornerShape(2.dp))
                            .background(preview)
                    )
                    Spacer(Modifier.width(10.dp))
                    // Masking keeps only the low 24 bits, so alpha is dropped from the label;
                    // 0xFFFF8000 shows as "#FF8000".
                    Text(
                        text = "#%06X".format(preview.toArgb() and 0xFFFFFF),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    // The weighted spacer takes up the remaining width, which pushes both buttons
                    // to the end of the row.
                    Spacer(Modifier.weight(1f))
                    TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) }
                    // ORing with 0xFF000000 forces full opacity on the value passed to onPick.
                    TextButton(onClick = {
                        onPick(preview.toArgb() or 0xFF000000.toInt()); onDismiss()
                    }) {
                        Text(stringResource(R.string.action_apply))
                    }
                }
            }
        }
    }
}

/**
 * Maps a position in the square to saturation (x / width) and value (1 − y / height), each clamped
 * to 0..1, so drags outside the square stick to its edges. For example, width 200, height 150 and
 * offset (50, 30) give saturation 0.25 and value 0.8.
 */
private fun applySv(offset: Offset, size: IntSize, onChange: (sat: Float, value: Float) -> Unit) {
    // Returns without calling onChange before the square is measured, which avoids dividing by
    // zero.
    if (size.width == 0 || size.height == 0) return
    val s = (offset.x / size.width).coerceIn(0f, 1f)
    val b = 1f - (offset.y / size.height).coerceIn(0f, 1f)
    onChange(s, b)
}

/**
 * Draws a 1 dp full-width rule in onSurface at 10% alpha, the same tint as the dialog border.
 */
@Composable
private fun Divider() {
    Box(
        Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.1f))
    )
}
