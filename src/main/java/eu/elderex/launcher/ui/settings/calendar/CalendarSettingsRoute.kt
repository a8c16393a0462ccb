package eu.elderex.launcher.ui.settings.calendar

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/** Navigation key for the calendar settings screen. */
@Serializable data object CalendarSettingsRoute : NavKey
