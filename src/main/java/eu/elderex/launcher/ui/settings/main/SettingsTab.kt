/*
 * Title and drawable resource id for one settings tab.
 */
package eu.elderex.launcher.ui.settings.main

import androidx.annotation.DrawableRes
import androidx.compose.runtime.Immutable

@Immutable
data class SettingsTab(
    val title: String,
    @DrawableRes val icon: Int
)
