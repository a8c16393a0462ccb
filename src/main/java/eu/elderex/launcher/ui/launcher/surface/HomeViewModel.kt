package eu.elderex.launcher.ui.launcher.surface

import androidx.lifecycle.ViewModel
import eu.elderex.launcher.ui.launcher.calendar.CalendarSync

/**
 * Exposes the upcoming calendar events, `CalendarSync.source().upcoming`,
 * as a StateFlow.
 */
internal class HomeViewModel : ViewModel() {
    /**
     * Resolved once when the view model is created, not on each collection.
     */
    val events = CalendarSync.source().upcoming
}
