/*
 * Shows a fixed "close" Text, and its RowScope receiver limits calls to row content lambdas.
 */
package eu.elderex.launcher.ui.settings.about

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.CloseLabel() {
    Text(text = "close")
}
