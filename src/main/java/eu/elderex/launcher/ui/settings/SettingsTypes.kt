package eu.elderex.launcher.ui.settings

import kotlinx.serialization.Serializable

/** Theme mode: follow the device, or force light or dark. */
@Serializable
enum class UiColorScheme { System, Light, Dark }

/** Auto follows the sensor; Portrait pins the launcher to portrait. */
@Serializable
enum class ScreenOrientation { Auto, Portrait }

/** Tone of the system bar icons: Auto follows the wallpaper, Dark gives dark icons, Light light ones. */
@Serializable
enum class SystemBarColors { Auto, Dark, Light }

/** Clock format; System follows the device's 24-hour setting. */
@Serializable
enum class TimeFormat { System, TwelveHour, TwentyFourHour }

/** Units; System follows the default locale. */
@Serializable
enum class MeasurementSystem { System, Metric, UnitedStates, UnitedKingdom }

/** How the search field is drawn: a solid pill, a see-through one, or hidden while idle. */
@Serializable
enum class FieldStyle { Solid, Transparent, Hidden }
