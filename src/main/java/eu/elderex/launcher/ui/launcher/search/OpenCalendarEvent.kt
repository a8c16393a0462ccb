/*
 * Click action that tries to open a calendar event using the given context.
 */
package eu.elderex.launcher.ui.launcher.search

import android.content.Context
import eu.elderex.launcher.ui.launcher.calendar.CalendarEvent
import eu.elderex.launcher.ui.launcher.calendar.open

internal class OpenCalendarEvent(
    private val event: CalendarEvent,
    private val context: Context,
    private val onLaunched: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // onLaunched runs only when open returns true; on false nothing else happens.
        if (event.open(context)) onLaunched()
    }
}
