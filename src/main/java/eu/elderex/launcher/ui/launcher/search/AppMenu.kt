/*
 * Builds an app's long-press menu, always expanded and with no anchor, so it stays shown until the
 * caller stops composing it. An actions section always offers customise, and only when the app's
 * package can be managed it adds app info, uninstall and force close. A visibility section then
 * offers three rows that write the choice to AppRegistry's overrides under the app's key. The
 * package and visibility rows do their work and then call dismiss, the close callback the menu
 * hands in; a private row helper and a context extension that starts system package screens
 * support them.
 */
package eu.elderex.launcher.ui.launcher.search

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import eu.elderex.launcher.R
import eu.elderex.launcher.design.Menu
import eu.elderex.launcher.design.MenuRow
import eu.elderex.launcher.design.Tokens
import eu.elderex.launcher.ui.component.Glyph
import eu.elderex.launcher.ui.launcher.apps.AppEntry
import eu.elderex.launcher.ui.launcher.apps.AppRegistry
import eu.elderex.launcher.ui.launcher.apps.AppVisibility
import eu.elderex.launcher.ui.launcher.apps.ForceStop
import kotlinx.coroutines.launch

/**
 * The long-press menu of an app: customise, app info, uninstall, force close, and where the app
 * shows (everywhere, in search only, nowhere). Package actions need the primary user.
 */
@Composable
fun AppMenu(app: AppEntry, onDismiss: () -> Unit, onCustomize: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The override store; the visibility rows below write to it.
    val overrides = AppRegistry.overrides()
    Menu(expanded = true, onDismiss = onDismiss, anchor = null) { dismiss ->
        SectionHeader(stringResource(R.string.app_menu_actions))
        // Only hands off to onCustomize and does not call dismiss, so closing here is left to the
        // caller.
        AppMenuRow(R.drawable.palette_24px, stringResource(R.string.app_action_customise), onClick = onCustomize)
        // Info, uninstall and force close are all skipped when the package cannot be managed.
        if (app.canManagePackage) {
            AppMenuRow(R.drawable.info_24px, stringResource(R.string.app_action_info)) {
                // Opens the system details screen for the app through a package: URI.
                context.startPackageScreen(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, app.packageName)
                dismiss()
            }
            AppMenuRow(R.drawable.delete_24px, stringResource(R.string.app_action_uninstall), danger = true) {
                // ACTION_DELETE with the package URI asks the system to uninstall the app; the
                // system's own screen does the confirming.
                context.startPackageScreen(Intent.ACTION_DELETE, app.packageName)
                dismiss()
            }
            // Read during composition because stringResource cannot be called inside the click
            // lambda below.
            val permissionText = stringResource(R.string.app_action_force_close_permission)
            AppMenuRow(R.drawable.close_24px, stringResource(R.string.app_action_force_close), danger = true) {
                if (ForceStop.granted()) {
                    // Runs in a coroutine from the menu's composition-bound scope.
                    scope.launch { ForceStop.forceStop(app.packageName) }
                } else {
                    // Shizuku missing or not allowed: say so and ask for the permission.
                    Toast.makeText(context, permissionText, Toast.LENGTH_LONG).show()
                    // Asks for the permission after the toast; the force stop is not retried here,
                    // so the user has to tap again once it is granted.
                    ForceStop.request()
                }
                dismiss()
            }
        }
        SectionHeader(stringResource(R.string.app_menu_visibility))
        // Each triple pairs a visibility with its icon and label, and the list order is the row
        // order.
        listOf(
            Triple(AppVisibility.Visible, R.drawable.visibility_24px, R.string.app_visibility_all),
            Triple(AppVisibility.SearchOnly, R.drawable.search_24px, R.string.app_visibility_search_only),
            Triple(AppVisibility.Hidden, R.drawable.visibility_off_24px, R.string.app_visibility_hidden),
        ).forEach { (visibility, icon, title) ->
            AppMenuRow(icon, stringResource(title), selected = app.visibility == visibility) {
                // The chosen visibility is stored under the app's key, and the menu closes.
                overrides.setVisibility(app.key, visibility)
                dismiss()
            }
        }
    }
}

/** A [MenuRow] led by a glyph; the glyph of the current choice is drawn in the accent colour. */
@Composable
private fun AppMenuRow(
    icon: Int,
    title: String,
    danger: Boolean = false,
    selected: Boolean = false,
    onClick: () -> Unit,
) {
    // Indents the row by 16dp and puts the glyph ahead of the MenuRow; the title and its danger
    // styling come from MenuRow.
    Row(Modifier.padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        Glyph(
            icon,
            tint = when {
                // The when checks selected first, so a row that is both selected and danger gets
                // the accent tint; in this menu no visibility row is danger.
                selected -> Tokens.colors.accent
                danger -> MaterialTheme.colorScheme.error
                else -> Tokens.colors.dimFg
            },
        )
        MenuRow(title = title, danger = danger, onClick = onClick)
    }
}

/** Starts a system screen for [packageName] (app details, uninstall). */
private fun Context.startPackageScreen(action: String, packageName: String) {
    // Uri.fromParts gives package:<name>; NEW_TASK lets the start work from a plain Context.
    val intent = Intent(action, Uri.fromParts("package", packageName, null))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // A failed start, such as no activity for the action, is swallowed, and the caller dismisses
    // the menu either way.
    runCatching { startActivity(intent) }
}
