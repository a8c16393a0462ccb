/*
 * Collects the app list from the registry, keeps only apps whose visibility is not Visible, and
 * renders them as rows in one settings group, or shows a single placeholder text when none remain.
 * Each row's click writes Visible through the registry's overrides. The shown list is derived only
 * from the source flow, so a row disappears only once that flow emits a list where the app is
 * visible.
 */
package eu.elderex.launcher.ui.settings.hidden

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import eu.elderex.launcher.R
import eu.elderex.launcher.settings.kit.SettingsGroup
import eu.elderex.launcher.settings.kit.SettingsPage
import eu.elderex.launcher.settings.kit.Setting
import eu.elderex.launcher.ui.icon.rememberAppIconPainter
import eu.elderex.launcher.ui.launcher.apps.AppEntry
import eu.elderex.launcher.ui.launcher.apps.AppRegistry
import eu.elderex.launcher.ui.launcher.apps.AppVisibility

/**
 * Lists every app that is not [AppVisibility.Visible] – shown only in search
 * or hidden everywhere. Clicking a row makes the app visible again.
 */
@Composable
fun HiddenAppsSettingsScreen() {
    // The initial value is an empty list, so the first frame shows the placeholder text until the
    // flow emits.
    val apps by AppRegistry.source().apps.collectAsStateWithLifecycle(initialValue = emptyList())
    val overrides = AppRegistry.overrides()
    // Recomputed only when the apps list changes; for example, apps marked Visible, SearchOnly and
    // Hidden give two rows.
    val hidden = remember(apps) { apps.filter { it.visibility != AppVisibility.Visible } }

    SettingsPage(title = stringResource(R.string.settings_hidden_apps)) {
        if (hidden.isEmpty()) {
            item { Text(stringResource(R.string.hidden_nothing)) }
        } else {
            item {
                SettingsGroup("hidden apps") {
                    // Each callback is remembered per overrides and app, so a row keeps the same
                    // lambda across recompositions while neither changes.
                    hidden.forEach { app ->
                        val onShowAgain: () -> Unit = remember(overrides, app) {
                            { overrides.setVisibility(app.key, AppVisibility.Visible) }
                        }
                        HiddenAppRow(app, onShowAgain)
                    }
                }
            }
        }
    }
}

@Composable
fun HiddenAppRow(app: AppEntry, onShowAgain: () -> Unit) {
    // The fixed dp size is converted to pixels for the current density so the painter is loaded at
    // its drawn size; for example, 28 dp at density 2.0 is 56 px.
    val iconSizePx = with(LocalDensity.current) { ICON_SIZE_DP.dp.roundToPx() }
    val icon = rememberAppIconPainter(app, iconSizePx)
    Setting(
        title = { Text(app.displayLabel) },
        icon = {
            if (icon != null) {
                // When no painter is available, the icon slot stays empty.
                Image(painter = icon, contentDescription = null, modifier = Modifier.size(ICON_SIZE_DP.dp))
            }
        },
        onClick = onShowAgain,
        control = { Icon(painterResource(R.drawable.info_24px), contentDescription = null) },
        summary = {
            val mode = when (app.visibility) {
                AppVisibility.SearchOnly -> stringResource(R.string.hidden_search_only)
                AppVisibility.Hidden -> stringResource(R.string.hidden_everywhere)
                // The when has no else branch, so this case must be listed; rows built by the
                // screen above never carry Visible.
                AppVisibility.Visible -> ""
            }
            Text(mode)
        },
    )
}

/**
 * Used for both the pixel size requested from the icon loader and the drawn image size, which
 * keeps the two equal.
 */
private const val ICON_SIZE_DP = 28
