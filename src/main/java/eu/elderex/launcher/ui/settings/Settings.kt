package eu.elderex.launcher.ui.settings

import kotlinx.serialization.Serializable

/* ---------------------------------------------------------------------------
 * User settings — one flat data model.
 *
 * Every property has a default, so a stored object missing some fields still
 * deserialises and only values that differ from the defaults are written out.
 * ------------------------------------------------------------------------- */

@Serializable
data class Settings(

    // ── Appearance & theme ──────────────────────────────────────────────
    val themeMode: UiColorScheme = UiColorScheme.System,
    val brandPalette: Boolean = true,
    // Palette stored as packed 32-bit ARGB ints.
    val accentColor: Int = 0xFF234F8C.toInt(),
    val gradientFrom: Int = 0xFF4E7DB3.toInt(),
    val gradientTo: Int = 0xFF1E447A.toInt(),
    val mutedColor: Int = 0xFF647792.toInt(),
    val typeface: String = "outfit",
    val orientation: ScreenOrientation = ScreenOrientation.Auto,
    val dimWallpaper: Boolean = false,
    val canvasStyle: String = "topography",

    // ── Toggles & behaviour ─────────────────────────────────────────────
    val chargeBubbles: Boolean = true,
    val homeWidgets: Boolean = false,
    val snapToTop: Boolean = false,
    val haptics: Boolean = true,
    val blurBackground: Boolean = false,
    val widgetPanels: Boolean = true,
    val iconShadows: Boolean = true,

    // System-bar visibility + tone.
    val hideStatusBar: Boolean = false,
    val hideNavigationBar: Boolean = false,
    val statusBarTone: SystemBarColors = SystemBarColors.Auto,
    val navigationTone: SystemBarColors = SystemBarColors.Auto,

    // ── Home screen layout ──────────────────────────────────────────────
    val homeColumns: Int = 5,
    val homeIconSize: Int = 48,
    val homeLabels: Boolean = true,
    val homeAsList: Boolean = false,
    val homeListIcons: Boolean = true,

    // ── Gadgets & search ────────────────────────────────────────────────
    val searchShowKeyboard: Boolean = true,
    val searchEnterLaunches: Boolean = true,
    val quickApps: Boolean = true,
    val searchAppPackage: String = "",
    val webSearchUrl: String = "",
    val appDetails: Boolean = true,
    val favourites: Boolean = true,
    val searchFilter: SearchFilters = SearchFilters(),

    // ── Gestures (one per input) ────────────────────────────────────────
    val swipeDown: GestureAction = GestureAction.Search,
    val swipeLeft: GestureAction = GestureAction.NoAction,
    val swipeRight: GestureAction = GestureAction.NoAction,
    val swipeUp: GestureAction = GestureAction.NoAction,
    val doubleTap: GestureAction = GestureAction.ScreenLock,
    val longPress: GestureAction = GestureAction.NoAction,
    val homeButton: GestureAction = GestureAction.NoAction,

    // ── Time, units & calendars ─────────────────────────────────────────
    val timeFormat: TimeFormat = TimeFormat.System,
    val measurementSystem: MeasurementSystem = MeasurementSystem.System,
    val primaryCalendar: String? = null,
    val secondaryCalendar: String? = null,

    // ── Weather ─────────────────────────────────────────────────────────
    val weatherProvider: String = "breezy",

    // ── Calendar events ─────────────────────────────────────────────────
    val calendarSearch: Boolean = true,
    /** Enabled provider ids. */
    val calendarProviders: List<String> = listOf("local", "caldav"),
    val calendarExcluded: List<String> = emptyList(),
    val caldavOn: Boolean = false,
    val caldavUrl: String = "",
    val caldavUser: String = "",
    val mutedNotificationGroups: Set<String> = emptySet(),
)
