package eu.elderex.launcher.licenses

import androidx.compose.runtime.Immutable

@Immutable
class OpenSourceLibrary(
    val name: String,
    val description: String? = null,
    val license: License,
    val url: String,
    val copyrightNote: String? = null
)
