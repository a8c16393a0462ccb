/*
 * Maps each settings route type to a composable lambda that draws that route's screen. Every
 * lambda ignores the route value it receives and calls its screen with no arguments. Any data a
 * screen needs must therefore come from somewhere other than the route object. The lambdas are
 * held as vals in nested objects, so each one is created once and the same instance is reused on
 * every call.
 */
package eu.elderex.launcher.platform

import androidx.compose.runtime.Composable
import eu.elderex.launcher.settings.GestureSettingsScreen
import eu.elderex.launcher.settings.GesturesSettingsRoute
import eu.elderex.launcher.ui.settings.about.AboutSettingsRoute
import eu.elderex.launcher.ui.settings.about.AboutSettingsScreen
import eu.elderex.launcher.ui.settings.appearance.AppearanceSettingsRoute
import eu.elderex.launcher.ui.settings.appearance.AppearanceSettingsScreen
import eu.elderex.launcher.ui.settings.backup.BackupSettingsRoute
import eu.elderex.launcher.ui.settings.backup.BackupSettingsScreen
import eu.elderex.launcher.ui.settings.calendar.CalendarSettingsRoute
import eu.elderex.launcher.ui.settings.calendar.CalendarSettingsScreen
import eu.elderex.launcher.ui.settings.hidden.HiddenAppsSettingsRoute
import eu.elderex.launcher.ui.settings.hidden.HiddenAppsSettingsScreen
import eu.elderex.launcher.ui.settings.home.HomeSettingsRoute
import eu.elderex.launcher.ui.settings.home.HomeSettingsScreen
import eu.elderex.launcher.ui.settings.main.MainRoute
import eu.elderex.launcher.ui.settings.main.MainSettingsScreen
import eu.elderex.launcher.ui.settings.search.SearchSettingsRoute
import eu.elderex.launcher.ui.settings.search.SearchSettingsScreen

/**
 * Singleton `@Composable` lambdas rendering each settings route's screen.
 */
internal object ComposableSingletons {
    /**
     * Groups the nine route-to-screen entries. A new settings route needs its own lambda here,
     * with a parameter type that matches the route class it is registered for.
     */
    object SettingsEntries {
        /**
         * The route parameter is unnamed and unused, so the root settings screen renders the same
         * way for any MainRoute instance passed in.
         */
        val mainRouteLambda: @Composable (MainRoute) -> Unit = {
            MainSettingsScreen()
        }
        val appearanceRouteLambda: @Composable (eu.elderex.launcher.ui.settings.appearance.AppearanceSettingsRoute) -> Unit = {
            AppearanceSettingsScreen()
        }
        val homeRouteLambda: @Composable (HomeSettingsRoute) -> Unit = {
            HomeSettingsScreen()
        }
        val searchRouteLambda: @Composable (SearchSettingsRoute) -> Unit = {
            SearchSettingsScreen()
        }
        val calendarRouteLambda: @Composable (CalendarSettingsRoute) -> Unit = {
            CalendarSettingsScreen()
        }
        /**
         * The gestures route and screen come from eu.elderex.launcher.settings, not from the
         * ui.settings packages that the other entries use.
         */
        val gesturesRouteLambda: @Composable (GesturesSettingsRoute) -> Unit = {
            GestureSettingsScreen()
        }
        val backupRouteLambda: @Composable (BackupSettingsRoute) -> Unit = {
            BackupSettingsScreen()
        }
        val hiddenAppsRouteLambda: @Composable (HiddenAppsSettingsRoute) -> Unit = {
            HiddenAppsSettingsScreen()
        }
        val aboutRouteLambda: @Composable (AboutSettingsRoute) -> Unit = {
            AboutSettingsScreen()
        }
    }
}
