/*
 * Builds the About settings page, which lists the app's version, project links and the licenses of
 * bundled libraries. Rows either open a link through openUrl or put a library into the selected
 * state. Whenever that state is non-null, an AlertDialog shows that library's raw license text
 * until it is dismissed. The app's own license is wrapped as an OpenSourceLibrary so it can use
 * the same dialog as the bundled libraries. The version name starts empty and is filled in by a
 * one-time coroutine after the first composition.
 */
package eu.elderex.launcher.ui.settings.about

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import eu.elderex.launcher.R
import eu.elderex.launcher.design.navStack
import eu.elderex.launcher.licenses.AppLicense
import eu.elderex.launcher.licenses.License
import eu.elderex.launcher.licenses.OpenSourceLibrary
import eu.elderex.launcher.licenses.OpenSourceLicenses
import eu.elderex.launcher.settings.kit.Setting
import eu.elderex.launcher.settings.kit.SettingsGroup
import eu.elderex.launcher.settings.kit.SettingsPage
import java.io.BufferedReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends an ACTION_VIEW intent for the URL to whatever app handles it. Any exception, such as
 * having no matching activity, is swallowed, so a tap can do nothing without any message.
 */
fun openUrl(context: Context, url: String) {
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}

@Composable
fun AboutSettingsScreen() {
    val nav = navStack.current
    val context = LocalContext.current
    // Holds the library whose license text is shown in a dialog; null closes it.
    val selected = remember { mutableStateOf<OpenSourceLibrary?>(null) }
    // Version name, loaded from PackageManager off the main thread.
    val versionName = remember { mutableStateOf("") }
    // Keying on Unit runs the lookup once while the screen stays composed. Until it finishes, the
    // summary is formatted with an empty version.
    LaunchedEffect(Unit) {
        versionName.value = withContext(Dispatchers.IO) {
            // A failed lookup and a null versionName both become the empty string.
            runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }
                .getOrNull().orEmpty()
        }
    }
    // Remembered so the app license is built only once per composition lifetime rather than on
    // every recomposition.
    val appLicense = remember { AppLicense.of(context) }
    // The app's own license, presented with the same viewer as the bundled libraries.
    val appLibrary = remember {
        OpenSourceLibrary(
            appLicense.title,
            license = License(appLicense.licenseName, appLicense.licenseText),
            url = appLicense.homepage,
            copyrightNote = appLicense.copyright,
        )
    }

    SettingsPage(
        title = stringResource(R.string.settings_page_about),
    ) {
        item {
            // The group title is a literal string rather than a string resource, so it is not
            // localized.
            SettingsGroup("ncsk home") {
                Setting(
                    title = appLicense.title,
                    summary = stringResource(R.string.preference_about_version, versionName.value),
                    icon = R.drawable.info_24px,
                    onClick = { selected.value = appLibrary },
                )
                Setting(
                    title = stringResource(R.string.preference_about_source_code),
                    summary = appLicense.homepage.removePrefix("https://"),
                    onClick = { openUrl(context, appLicense.homepage) },
                )
                val sourceUrl = stringResource(R.string.project_source_url)
                // A blank resource hides the row completely, so a build can leave the link out by
                // leaving the string empty.
                if (sourceUrl.isNotBlank()) {
                    Setting(
                        title = stringResource(R.string.preference_about_source_code_link),
                        summary = sourceUrl.removePrefix("https://"),
                        onClick = { openUrl(context, sourceUrl) },
                    )
                }
                val supportUrl = stringResource(R.string.project_support_url)
                if (supportUrl.isNotBlank()) {
                    Setting(
                        title = stringResource(R.string.preference_about_report_issue),
                        summary = supportUrl.removePrefix("https://"),
                        onClick = { openUrl(context, supportUrl) },
                    )
                }
            }
        }
        // Opens the same dialog as the version row above, because both assign appLibrary.
        item {
            SettingsGroup(stringResource(R.string.preference_category_licenses)) {
                Setting(
                    title = stringResource(R.string.preference_about_license),
                    summary = stringResource(R.string.preference_about_license_summary),
                    onClick = { selected.value = appLibrary },
                )
                // Sorting on the lowercased name makes the order case-insensitive, so "okio" and
                // "OkHttp" sort as if both were lowercase. The sort runs again on every
                // recomposition of this group.
                OpenSourceLicenses.sortedBy { it.name.lowercase() }.forEach { library ->
                    Setting(
                        title = library.name,
                        // The subtitle is the license name.
                        summary = stringResource(library.license.nameRes),
                        onClick = { selected.value = library },
                    )
                }
            }
        }
    }

    // The dialog exists only while a library is selected. Both dismissing it and pressing the
    // button reset the selection to null, which removes the dialog.
    selected.value?.let { library ->
        AlertDialog(
            onDismissRequest = { selected.value = null },
            confirmButton = { TextButton(onClick = { selected.value = null }) { Text(stringResource(R.string.close)) } },
            title = { Text(library.name) },
            text = {
                // Read the raw license text once per library.
                val licenseText = remember(library) {
                    // If the raw resource is missing or cannot be read, the dialog opens with
                    // empty text instead of crashing. The use call closes the reader even when
                    // reading fails.
                    runCatching {
                        context.resources
                            .openRawResource(library.license.textRes)
                            .bufferedReader()
                            .use(BufferedReader::readText)
                    }
                        .getOrDefault("")
                }
                Box(modifier = Modifier.heightIn(max = 420.dp)) {
                    // Scrolling happens inside the Box, which is capped at 420dp, so long license
                    // texts scroll instead of growing the dialog.
                    Text(
                        text = licenseText,
                        modifier = Modifier.verticalScroll(rememberScrollState()),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            },
        )
    }
}
