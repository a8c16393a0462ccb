package eu.elderex.launcher.search

import android.content.Intent
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import eu.elderex.launcher.R
import eu.elderex.launcher.platform.SettingsActivity
import eu.elderex.launcher.ui.component.Glyph
import eu.elderex.launcher.ui.component.GlyphButton

/**
 * The action button of the search field: opens settings while the query is blank,
 * and clears the query once text has been typed.
 */
@Composable
fun RowScope.SearchFieldActions(query: String, onClear: () -> Unit) {
    val context = LocalContext.current
    // A query of only spaces counts as blank, so the button opens settings rather than clearing
    // it.
    GlyphButton(onClick = {
        if (query.isNotBlank()) onClear()
        else context.startActivity(Intent(context, SettingsActivity::class.java))
    }) {
        Glyph(
            if (query.isNotBlank()) R.drawable.close_24px else R.drawable.settings_24px,
            stringResource(if (query.isNotBlank()) R.string.action_clear else R.string.settings),
        )
    }
}
