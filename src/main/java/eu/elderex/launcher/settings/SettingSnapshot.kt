/*
 * Holds one set of settings with the System choices already resolved, where toSnapshot builds
 * calendarIds and calendars as lists matched by index.
 */
package eu.elderex.launcher.settings

import android.icu.util.Calendar
import eu.elderex.launcher.ui.settings.HomeGrid
import eu.elderex.launcher.ui.settings.MeasurementSystem
import eu.elderex.launcher.ui.settings.TimeFormat

data class SettingSnapshot(
    val iconShadow: Boolean,
    val favourites: Boolean,
    val grid: HomeGrid,
    val appDetails: Boolean,
    val timeFormat: TimeFormat,
    val measurement: MeasurementSystem,
    val calendarIds: List<String?>,
    val calendars: List<Calendar>,
)
