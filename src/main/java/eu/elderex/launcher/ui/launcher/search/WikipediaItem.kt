/*
 * Draws the Wikipedia entry at index i of a shared result list as a row, passing onLaunched
 * through.
 */
package eu.elderex.launcher.ui.launcher.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import eu.elderex.launcher.ui.launcher.wikipedia.Wikipedia

internal class WikipediaItem(
    private val items: List<Any>,
    private val onLaunched: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Only index 0 passes false; every later index passes true.
        WikipediaRow(items[i] as Wikipedia, i > 0, onLaunched)
    }
}
