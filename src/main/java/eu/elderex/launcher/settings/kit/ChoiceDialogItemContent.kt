/*
 * Draws one row of a choice list inside a lazy list. The pair at index i goes to the caller's
 * itemLabel slot, and a tap passes that pair's value to onSelect. A faint divider runs along the
 * row's bottom edge. When the value equals selected, a gradient underline appears beneath the
 * label.
 */
package eu.elderex.launcher.settings.kit

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import eu.elderex.launcher.design.Tokens

@Composable
private fun <T> LazyItemScope.content(
    items: List<Pair<String, T>>,
    selected: T?,
    onSelect: (T) -> Unit,
    itemLabel: @Composable RowScope.(Pair<String, T>) -> Unit,
    i: Int
) {
    // items[i] throws if i is outside the list, so the caller must pass an index within items.
    val pair = items[i]
    val value = pair.value
    // Uses ==, so a null selected marks no row unless an item's value is itself null.
    val isSelected = value == selected
    // clickable and drawBehind come before padding, so the tap area and the divider also cover the
    // 20dp and 14dp padded margins.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { onSelect(pair.value) }
            .drawBehind {
                // A 1f stroke centred at height minus 0.5 covers exactly the bottom pixel row,
                // from height-1 to height, and stays inside the row's bounds.
                drawLine(
                    color = Color.White.copy(alpha = 0.08f),
                    start = Offset(0f, size.height - 0.5f),
                    end = Offset(size.width, size.height - 0.5f),
                    strokeWidth = 1f
                )
            }
            .padding(horizontal = 20.dp, vertical = 14.dp),
        Arrangement.Start,
        Alignment.CenterVertically
    ) {
        // weight(1f) gives the column all the width left in the row.
        Column(Modifier.weight(1f), Arrangement.Top, Alignment.Start) {
            Row(Modifier.width(IntrinsicSize.Max), Arrangement.Start, Alignment.CenterVertically) {
                itemLabel(pair)
            }
            if (isSelected) {
                // fillMaxWidth fills the weighted column, so the underline spans the column rather
                // than only the label.
                Box(
                    Modifier
                        .padding(top = 5.dp)
                        .fillMaxWidth()
                        .height(2.dp)
                        .background(Brush.linearGradient(Tokens.colors.gradient))
                )
            }
        }
    }
}
