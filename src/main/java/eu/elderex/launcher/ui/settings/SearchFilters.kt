package eu.elderex.launcher.ui.settings

import kotlinx.serialization.Serializable

/** Search filters: whether network results are allowed (on by default). */
@Serializable
data class SearchFilters(
    val networkAllowed: Boolean = true,
)
