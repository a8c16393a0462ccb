/*
 * Builds the settings home page as one group of tappable rows, one row per settings page. Each row
 * comes from a triple: a tab with its title and icon, an optional summary line, and the navigation
 * key of its page. Tapping a row appends that key to the navigation stack read from the
 * composition. The page shown then follows the new top of the stack.
 */
package eu.elderex.launcher.ui.settings.main

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.navigation3.runtime.NavKey
import eu.elderex.launcher.R
import eu.elderex.launcher.design.navStack
import eu.elderex.launcher.settings.GesturesSettingsRoute
import eu.elderex.launcher.settings.kit.Setting
import eu.elderex.launcher.settings.kit.SettingsGroup
import eu.elderex.launcher.settings.kit.SettingsPage
import eu.elderex.launcher.ui.settings.about.AboutSettingsRoute
import eu.elderex.launcher.ui.settings.appearance.AppearanceSettingsRoute
import eu.elderex.launcher.ui.settings.backup.BackupSettingsRoute
import eu.elderex.launcher.ui.settings.hidden.HiddenAppsSettingsRoute
import eu.elderex.launcher.ui.settings.home.HomeSettingsRoute
import eu.elderex.launcher.ui.settings.search.SearchSettingsRoute

/** The settings home: one entry per settings page; a tap pushes that page's route. */
@Composable
fun MainSettingsScreen() {
    // The stack is read once, while composing. The click lambdas below only capture it, because
    // they run outside composition.
    val stack = navStack.current
    // The titles are resolved with stringResource while composing, so the list is rebuilt on
    // recomposition and follows a change of locale. The order of this list is the order of the
    // rows on the page. Only the gestures, hidden apps and backup rows carry a summary.
    val entries = listOf(
        Triple(SettingsTab(stringResource(R.string.settings_appearance), R.drawable.palette_24px), null, AppearanceSettingsRoute),
        Triple(SettingsTab(stringResource(R.string.settings_page_homescreen), R.drawable.home_24px), null, HomeSettingsRoute),
        Triple(SettingsTab(stringResource(R.string.settings_page_search), R.drawable.search_24px), null, SearchSettingsRoute),
        Triple(SettingsTab(stringResource(R.string.settings_page_gestures), R.drawable.gesture_24px), stringResource(R.string.settings_gestures_summary), GesturesSettingsRoute),
        Triple(SettingsTab(stringResource(R.string.settings_hidden_apps), R.drawable.visibility_off_24px), stringResource(R.string.settings_hidden_apps_summary), HiddenAppsSettingsRoute),
        Triple(SettingsTab(stringResource(R.string.settings_page_backup), R.drawable.settings_backup_restore_24px), stringResource(R.string.settings_backup_summary), BackupSettingsRoute),
        Triple(SettingsTab(stringResource(R.string.settings_page_about), R.drawable.info_24px), null, AboutSettingsRoute),
    )
    // The page is lazy, so its content is given as items. All entries sit in one item holding a
    // single group.
    SettingsPage(title = stringResource(R.string.settings)) {
        item {
            SettingsGroup {
                // The NavKey annotation states the common type the list infers for its different
                // route objects, which is what the stack accepts.
                entries.forEach { (tab, summary, route: NavKey) ->
                    Setting(tab.title, summary, tab.icon, onClick = { stack.add(route) })
                }
            }
        }
    }
}
