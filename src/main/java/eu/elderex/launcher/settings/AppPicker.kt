/*
 * Lists the installed apps from AppRegistry so one can be picked, with a text field that narrows
 * the list by label. The apps flow is collected with lifecycle awareness, the query lives in local
 * state, and the filtered list is recomputed only when either of them changes. Each row is a
 * Setting with an icon loaded at the pixel size of its 28dp slot, and a tap only reports the entry
 * through onSelect.
 */
package eu.elderex.launcher.settings

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import eu.elderex.launcher.R
import eu.elderex.launcher.design.Space
import eu.elderex.launcher.settings.kit.Setting
import eu.elderex.launcher.ui.icon.rememberAppIconPainter
import eu.elderex.launcher.ui.launcher.apps.AppEntry
import eu.elderex.launcher.ui.launcher.apps.AppRegistry

/** The installed apps with their icons, filtered by a search field; a tap picks one. */
@Composable
fun AppPicker(onSelect: (AppEntry) -> Unit, modifier: Modifier = Modifier, contentPadding: PaddingValues = PaddingValues()) {
    // Collection pauses while the lifecycle is below STARTED and resumes with the latest list.
    val apps by AppRegistry.source().apps.collectAsStateWithLifecycle()
    var query by remember { mutableStateOf("") }
    // A trimmed, case-insensitive substring match: " cam " matches "Camera", and an empty or blank
    // query keeps every app because every label contains "".
    val shown = remember(apps, query) { apps.filter { it.displayLabel.contains(query.trim(), ignoreCase = true) } }
    // The icon is loaded at the pixel size it is drawn at; for example 28dp at density 3 gives
    // 84px.
    val iconPx = with(LocalDensity.current) { 28.dp.roundToPx() }
    Column(modifier) {
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = Space.m),
            placeholder = { Text(stringResource(R.string.app_picker_search)) },
            singleLine = true,
        )
        LazyColumn(Modifier.fillMaxWidth(), contentPadding = contentPadding) {
            // Keying rows by app key keeps each row's remembered icon with its app as the filter
            // adds or removes rows.
            items(shown, key = { it.key }) { app ->
                val icon = rememberAppIconPainter(app, iconPx)
                Setting(
                    title = { Text(app.displayLabel) },
                    icon = { if (icon != null) Image(icon, null, Modifier.size(28.dp)) },
                    onClick = { onSelect(app) },
                )
            }
        }
    }
}
