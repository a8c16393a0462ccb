/*
 * Finds the installed apps that can open https links, looks up one app's label, and offers a
 * dialog to pick one. The dialog loads the list once and puts a default-browser choice, stored as
 * the empty string, before the apps. It passes the chosen package name to onSelect.
 */
package eu.elderex.launcher.ui.settings.search

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import eu.elderex.launcher.design.Space
import eu.elderex.launcher.design.Tokens
import eu.elderex.launcher.settings.kit.ChoiceDialog
import eu.elderex.launcher.settings.kit.label

@Immutable
data class WebApp(
    val packageName: String,
    val label: String
)

/** The apps that can open a web link, by label. */
fun webApps(context: Context): List<WebApp> {
    val pm = context.packageManager
    /**
     * The URL only gives the intent an https scheme so web-capable activities match; it is never
     * opened.
     */
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com"))
    /**
     * An app with several matching activities appears once, keeping its first entry, and
     * lowercasing makes the label order ignore case.
     */
    return pm.queryIntentActivities(intent, PackageManager.MATCH_ALL)
        .map { WebApp(it.activityInfo.packageName, it.loadLabel(pm).toString()) }
        .distinctBy { it.packageName }
        .sortedBy { it.label.lowercase() }
}

/** The label of the app [pkg]; null for "" (the default browser) or an app that is gone. */
fun webAppLabel(context: Context, pkg: String): String? {
    if (pkg.isEmpty()) return null
    val pm = context.packageManager
    // getApplicationInfo throws for a package that is not installed, and runCatching turns that
    // into null.
    return runCatching { pm.getApplicationInfo(pkg, 0).loadLabel(pm).toString() }.getOrNull()
}

/** Picks the app web results open in; "" stands for the default browser. */
@Composable
fun WebAppPickerDialog(currentPackage: String, onSelect: (String) -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // With no keys, the query runs once and the list is kept across recompositions.
    val apps = remember { webApps(context) }
    ChoiceDialog(
        title = "Open results in",
        options = listOf("Default browser" to "") + apps.map { it.label to it.packageName },
        selected = currentPackage,
        optionContent = { option, isSelected ->
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = Space.xs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(option.label, Modifier.weight(1f), color = Tokens.colors.fg)
                // A null onClick makes the radio button only show isSelected.
                RadioButton(selected = isSelected, onClick = null)
            }
        },
        onDismiss = onDismiss,
        onSelect = onSelect,
    )
}
