/*
 * Draws the installed app at a lazy-list index through AppRow, with the shared launch callback and
 * a long-press handler bound to that entry.
 */
package eu.elderex.launcher.ui.launcher.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import eu.elderex.launcher.ui.launcher.apps.AppEntry

/** Row renderer for a matched installed app. */
internal class AppRowContent(
    private val items: List<AppEntry>,
    private val onLaunched: () -> Unit,
    private val onAppLongPress: (AppEntry) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val entry = items[i]
        // Keying remember on both the callback and the entry rebuilds the long-press handler only
        // when either changes; row 0 skips the divider.
        AppRow(
            app = entry,
            showDivider = i > 0,
            onAction = onLaunched,
            onLongClick = remember(onAppLongPress, entry) { LongPressApp(onAppLongPress, entry) },
        )
    }
}
