/*
 * Builds the Search settings screen from six values that an injected SettingsStore exposes as
 * flows, showing them as toggles, a text field and a clickable row. Every change goes back through
 * store.edit as a copy of the current settings. A local flag opens WebAppPickerDialog. A pick is
 * saved to the store and closes the dialog, and the saved package flows back to relabel the "Open
 * results in" row.
 */
package eu.elderex.launcher.ui.settings.search

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import eu.elderex.launcher.R
import eu.elderex.launcher.settings.kit.Setting
import eu.elderex.launcher.settings.kit.SettingsGroup
import eu.elderex.launcher.settings.kit.SettingsPage
import eu.elderex.launcher.settings.kit.TextSetting
import eu.elderex.launcher.settings.kit.ToggleSetting
import eu.elderex.launcher.ui.settings.SettingsStore
import org.koin.compose.koinInject

// The Search settings page: the search panel, web results and Wikipedia.
@Composable
fun SearchSettingsScreen() {
    val store: SettingsStore = koinInject()
    val context = LocalContext.current
    // remember with no key keeps one flow across recompositions, so collection does not restart on
    // each redraw. The initial values (true for toggles, "" for strings) are shown until the store
    // first emits.
    val showKeyboard by remember { store.observe { it.searchShowKeyboard } }.collectAsState(initial = true)
    val enterLaunches by remember { store.observe { it.searchEnterLaunches } }.collectAsState(initial = true)
    val quickApps by remember { store.observe { it.quickApps } }.collectAsState(initial = true)
    // Until the store emits, this is blank, so the summary shows the generic hint rather than a
    // saved URL.
    val webSearchUrl by remember { store.observe { it.webSearchUrl } }.collectAsState(initial = "")
    val webAppPackage by remember { store.observe { it.searchAppPackage } }.collectAsState(initial = "")
    // networkAllowed lives inside searchFilter. The toggle below copies that nested object so the
    // filter's other fields are kept on write.
    val networkAllowed by remember { store.observe { it.searchFilter.networkAllowed } }.collectAsState(initial = true)

    // This is plain UI state, not saved to the store. It survives recomposition but resets once
    // the screen leaves composition.
    var showWebAppPicker by remember { mutableStateOf(false) }
    // Resolve the label for the currently chosen package; null means the default browser.
    val webAppLabel = remember(webAppPackage) { webAppLabel(context, webAppPackage) }

    SettingsPage(
        title = stringResource(R.string.settings_page_search),
        listContent = {
            item {
                SettingsGroup("spotlight search") {
                    ToggleSetting(
                        stringResource(R.string.search_open_keyboard),
                        R.drawable.keyboard_24px,
                        summary = stringResource(R.string.search_open_keyboard_summary),
                        checked = showKeyboard,
                        onChange = { v -> store.edit { it.copy(searchShowKeyboard = v) } },
                    )
                    ToggleSetting(
                        stringResource(R.string.search_launch_on_enter),
                        R.drawable.open_in_new_20px,
                        summary = stringResource(R.string.search_launch_on_enter_summary),
                        checked = enterLaunches,
                        onChange = { v -> store.edit { it.copy(searchEnterLaunches = v) } },
                    )
                    ToggleSetting(
                        "Frequent apps",
                        R.drawable.home_24px,
                        summary = "Show the apps you open most under the search field. Off leaves the bar completely bare.",
                        checked = quickApps,
                        onChange = { v -> store.edit { it.copy(quickApps = v) } },
                    )
                }
            }
            item {
                // The engine URL is trimmed before saving, so spaces around a pasted URL are
                // dropped. The hint's \$ escape keeps ${1} as literal text instead of a Kotlin
                // string template.
                SettingsGroup("web results") {
                    // A blank engine URL shows the generic hint as the summary.
                    TextSetting(
                        "Search engine",
                        webSearchUrl,
                        onValueChange = { store.edit { s -> s.copy(webSearchUrl = it.trim()) } },
                        summary = webSearchUrl.ifBlank { stringResource(R.string.search_web_url_summary) },
                        hint = "https://duckduckgo.com/?q=\${1}",
                    )
                    // A null label falls back to "Default browser". The label is recomputed only
                    // when webAppPackage changes, because it is keyed on that value.
                    Setting(
                        "Open results in",
                        webAppLabel ?: "Default browser",
                        onClick = { showWebAppPicker = true },
                    )
                }
            }
            item {
                SettingsGroup("wikipedia") {
                    ToggleSetting(
                        "Wikipedia results",
                        R.drawable.search_24px,
                        summary = "Sends the words you type to Wikipedia when a search runs. Off means the panel only looks at what is on the phone.",
                        checked = networkAllowed,
                        onChange = { v ->
                            store.edit { it.copy(searchFilter = it.searchFilter.copy(networkAllowed = v)) }
                        },
                    )
                }
            }
        },
    )

    // The dialog is composed after the page, and only while the flag is true. Both selecting and
    // dismissing clear the flag, so the dialog never stays open after either action.
    if (showWebAppPicker) {
        // onSelect writes the package, and the store then emits it into webAppPackage. That rekeys
        // the label remember, so the row updates without further code.
        WebAppPickerDialog(
            currentPackage = webAppPackage,
            onSelect = { pkg ->
                store.edit { it.copy(searchAppPackage = pkg) }
                showWebAppPicker = false
            },
            onDismiss = { showWebAppPicker = false },
        )
    }
}
