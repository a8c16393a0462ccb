/*
 * Provides two composables that show a short message with an icon from a drawable resource: a
 * centred placeholder for empty screens and a compact note on a rounded card. Both pass null as
 * the icon's content description, so the text alone carries the meaning. Spacing comes from Space
 * and corner rounding from Metrics, so changing those shared values restyles both.
 */
package eu.elderex.launcher.design

import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
fun EmptyState(message: String, @DrawableRes icon: Int, modifier: Modifier = Modifier, color: Color = LocalContentColor.current) {
    // spacedBy with CenterVertically keeps the icon and text Space.xl apart and centres the pair
    // when the modifier gives extra height.
    Column(modifier, verticalArrangement = Arrangement.spacedBy(Space.xl, Alignment.CenterVertically), horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(painterResource(icon), null, Modifier.size(64.dp), tint = color)
        Text(message, color = color, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
    }
}

@Composable
fun InlineNote(message: String, @DrawableRes icon: Int, modifier: Modifier = Modifier, color: Color = MaterialTheme.colorScheme.surfaceVariant) {
    // color only fills the card; the icon and text take the content colour that Surface derives
    // from it.
    Surface(modifier, RoundedCornerShape(Metrics.cardRadius), color) {
        Row(Modifier.padding(Space.m), verticalAlignment = Alignment.CenterVertically) {
            Icon(painterResource(icon), null)
            Text(message, Modifier.padding(start = Space.m), style = MaterialTheme.typography.labelSmall)
        }
    }
}
