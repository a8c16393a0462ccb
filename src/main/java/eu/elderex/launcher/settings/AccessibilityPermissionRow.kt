/*
 * Draws a settings row saying the accessibility permission is missing, with a warning glyph, a
 * bold title over a dimmer explanation, and a trailing chevron, all coloured from theme tokens.
 */
package eu.elderex.launcher.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import eu.elderex.launcher.R
import eu.elderex.launcher.design.Tokens
import eu.elderex.launcher.ui.component.Glyph

@Composable
fun AccessibilityPermissionRow() {
    Row(
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Glyph(R.drawable.warning_24px, tint = Tokens.colors.accent)
        // Weight 1 gives the text column all the width the two glyphs leave, so the chevron stays
        // at the row's end and long text wraps instead of pushing it off.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                "Accessibility permission needed",
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
                color = Tokens.colors.fg,
            )
            // The explanation comes from a string resource and is smaller and dimmer, so it reads
            // as secondary to the title.
            Text(
                stringResource(R.string.missing_permission_accessibility_gesture_settings),
                style = MaterialTheme.typography.bodySmall,
                color = Tokens.colors.dimFg,
            )
        }
        Glyph(R.drawable.chevron_right_24px, tint = Tokens.colors.accent)
    }
}
