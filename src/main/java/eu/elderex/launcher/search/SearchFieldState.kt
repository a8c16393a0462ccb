package eu.elderex.launcher.search

import eu.elderex.launcher.ui.settings.FieldStyle

/**
 * Everything the search field varies by, folded into one value.
 *
 * @property query   What is typed.
 * @property mode    The field's current mode.
 * @property style   How the field is drawn.
 * @property shadow  How strong the field's shadow is.
 * @property darkContent Whether the field's content is drawn dark.
 * @property readOnly Whether the field cannot be edited.
 * @property accessoriesFirst Whether the accessories sit before the text.
 */
data class SearchFieldState(
    val query: String,
    val mode: SearchFieldMode = SearchFieldMode.Idle,
    val style: FieldStyle = FieldStyle.Solid,
    val shadow: Float = 1f,
    val darkContent: Boolean = false,
    val readOnly: Boolean = false,
    val accessoriesFirst: Boolean = false,
)
