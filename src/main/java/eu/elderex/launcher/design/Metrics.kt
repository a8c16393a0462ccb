/*
 * Holds the fixed dp sizes shared by the design components: heights of bars, rows, buttons and
 * fields, icon and glyph sizes, corner radii and drag-handle dimensions.
 */
package eu.elderex.launcher.design

import androidx.compose.ui.unit.dp

object Metrics {
    val headerBar = 52.dp
    val row = 54.dp
    val button = 40.dp
    val entry = 48.dp
    val iconButton = 36.dp

    val icon = 16.dp

    val popoverRadius = 2.dp
    val buttonRadius = 2.dp
    val cardRadius = 2.dp

    val fieldHeight = 52.dp
    val fieldRadius = 2.dp
    val fieldGlyph = 18.dp
    val fieldGlyphStart = 16.dp
    val fieldGlyphEnd = 9.dp
    val fieldMenuEnd = 6.dp

    val sheetMinHeight = 80.dp
    val dragHandleWidth = 28.dp
    val dragHandleHeight = 3.dp
}
