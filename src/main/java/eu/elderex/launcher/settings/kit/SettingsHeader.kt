/*
 * Lays out one row: a back glyph button that calls onBack, the title in the headline style, a
 * weighted spacer, and then the caller's trailing content.
 */
package eu.elderex.launcher.settings.kit

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import eu.elderex.launcher.R
import eu.elderex.launcher.design.Space
import eu.elderex.launcher.design.Tokens
import eu.elderex.launcher.ui.component.Glyph
import eu.elderex.launcher.ui.component.GlyphButton

/** A settings page's title line: a back button, the title, and optional trailing actions. */
@Composable
fun SettingsHeader(
    title: String,
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        GlyphButton(onClick = onBack) {
            Glyph(R.drawable.arrow_back_24px, tint = Tokens.colors.fg)
        }
        Text(
            title,
            modifier = Modifier.padding(start = Space.s),
            color = Tokens.colors.fg,
            style = MaterialTheme.typography.headlineSmall,
        )
        // The weight takes all the width left over, which pushes trailing to the end edge however
        // long the title is.
        Spacer(Modifier.weight(1f))
        // Runs in RowScope, so trailing items can use weight and vertical alignment themselves.
        trailing()
    }
}
