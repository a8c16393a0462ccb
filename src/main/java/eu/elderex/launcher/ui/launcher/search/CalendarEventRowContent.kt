/*
 * Draws the calendar event at a lazy-list index through CalendarRow, handing it the context and
 * the shared launch callback.
 */
package eu.elderex.launcher.ui.launcher.search

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import eu.elderex.launcher.ui.launcher.calendar.CalendarEvent

/** Row renderer for a matched calendar event. */
internal class CalendarEventRowContent(
    private val items: List<CalendarEvent>,
    private val context: Context,
    private val onLaunched: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val event = items[i]
        // The second argument asks for a divider on every row except the one at index 0.
        CalendarRow(event, i > 0, context, onLaunched)
    }
}
