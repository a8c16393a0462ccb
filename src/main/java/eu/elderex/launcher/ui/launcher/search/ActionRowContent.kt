/*
 * Draws the launcher action at a lazy-list index through ActionRow, passing the same launch
 * callback to every row.
 */
package eu.elderex.launcher.ui.launcher.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import eu.elderex.launcher.ui.launcher.actions.SearchAction

/** Row renderer for a launcher action. */
internal class ActionRowContent(
    private val items: List<SearchAction>,
    private val onLaunched: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val action = items[i]
        // Index 0 gets no divider, and every later index does.
        ActionRow(action, showDivider = i > 0, onAction = onLaunched)
    }
}
