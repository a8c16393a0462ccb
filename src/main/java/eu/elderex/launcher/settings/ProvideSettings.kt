/*
 * Turns stored settings into a resolved snapshot and exposes each value to the composition through
 * composition locals. ProvideSettings collects the SettingsStore data flow and converts every
 * emitted Settings with toSnapshot. toSnapshot builds the home grid, resolves the System time
 * format and measurement system against the device and locale, and creates one ICU Calendar per
 * calendar id. Composition of content waits until the first snapshot arrives.
 */
package eu.elderex.launcher.settings

import android.content.Context
import android.icu.util.Calendar
import android.icu.util.LocaleData
import android.icu.util.ULocale
import android.text.format.DateFormat
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import eu.elderex.launcher.design.calendarIds
import eu.elderex.launcher.design.calendars
import eu.elderex.launcher.design.favoritesEnabled
import eu.elderex.launcher.design.grid
import eu.elderex.launcher.design.iconShadow
import eu.elderex.launcher.design.measurementSetting
import eu.elderex.launcher.design.showAppDetails
import eu.elderex.launcher.design.timeFormatSetting
import eu.elderex.launcher.ui.settings.HomeGrid
import eu.elderex.launcher.ui.settings.MeasurementSystem
import eu.elderex.launcher.ui.settings.Settings
import eu.elderex.launcher.ui.settings.SettingsStore
import eu.elderex.launcher.ui.settings.TimeFormat
import org.koin.compose.currentKoinScope

@Composable
fun ProvideSettings(content: @Composable () -> Unit) {
    val context = LocalContext.current

    val scope = currentKoinScope()
    // The store is fetched once per Koin scope, so recomposition does not look it up again.
    val settingsStore = remember(null, scope) { scope.get<SettingsStore>() }

    // Collection restarts when the store or context changes, and the snapshot stays null until the
    // first emission.
    val snapshot by produceState<SettingSnapshot?>(null, settingsStore, context) {
        settingsStore.data
            .collect { settings -> value = settings.toSnapshot(context) }
    }

    // Content is only composed once the first settings snapshot is available.
    snapshot?.let { settings ->
        CompositionLocalProvider(
            iconShadow provides settings.iconShadow,
            favoritesEnabled provides settings.favourites,
            grid provides settings.grid,
            showAppDetails provides settings.appDetails,
            timeFormatSetting provides settings.timeFormat,
            measurementSetting provides settings.measurement,
            calendars provides settings.calendars,
            calendarIds provides settings.calendarIds,
            content = content,
        )
    }
}

fun Settings.toSnapshot(context: Context): SettingSnapshot {
    // The order is fixed with primary first and secondary second, and calendarIds and calendars
    // are matched by this index.
    val idList = listOf(primaryCalendar, secondaryCalendar)
    val gridSettings = HomeGrid(
        homeColumns,
        homeIconSize,
        homeLabels,
        homeAsList,
        homeListIcons,
    )
    val timeFormat = resolvedTimeFormat(context)
    val measurementSystem = resolvedMeasurementSystem()

    // A null id falls back to the default locale's calendar. Otherwise the id is set as the
    // locale's "calendar" keyword, so an id of "hebrew" yields a Hebrew calendar in the default
    // locale.
    val calendars = idList.map { calendar ->
        if (calendar == null) {
            Calendar.getInstance(ULocale.getDefault())
        } else {
            Calendar.getInstance(ULocale.getDefault().setKeywordValue("calendar", calendar))
        }
    }

    return SettingSnapshot(
        iconShadows,
        favourites,
        gridSettings,
        appDetails,
        timeFormat,
        measurementSystem,
        idList,
        calendars,
    )
}

/**
 * System follows the device's 24-hour preference read from the given context, and any explicit
 * choice is returned unchanged.
 */
fun Settings.resolvedTimeFormat(context: Context): TimeFormat {
    return if (timeFormat == TimeFormat.System) {
        if (DateFormat.is24HourFormat(context)) {
            TimeFormat.TwentyFourHour
        } else {
            TimeFormat.TwelveHour
        }
    } else {
        timeFormat
    }
}

/**
 * System is resolved from the default locale's ICU measurement data, where US and UK map to their
 * own values and anything else becomes Metric.
 */
fun Settings.resolvedMeasurementSystem(): MeasurementSystem {
    return if (measurementSystem != MeasurementSystem.System) {
        measurementSystem
    } else {
        when (LocaleData.getMeasurementSystem(ULocale.getDefault())) {
            LocaleData.MeasurementSystem.US -> MeasurementSystem.UnitedStates
            LocaleData.MeasurementSystem.UK -> MeasurementSystem.UnitedKingdom
            else -> MeasurementSystem.Metric
        }
    }
}
