package eu.elderex.launcher.ui.settings.search

import androidx.compose.runtime.Immutable

/**
 * Immutable lets Compose skip recomposition; equality compares packageName and label.
 */
@Immutable
data class WebApp(
    val packageName: String,
    val label: String
)
