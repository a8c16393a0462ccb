/*
 * Pairs a license's name string resource with its raw full-text resource.
 */
package eu.elderex.launcher.licenses

import androidx.annotation.RawRes
import androidx.annotation.StringRes
import androidx.compose.runtime.Immutable

@Immutable
class License(@param:StringRes val nameRes: Int, @param:RawRes val textRes: Int)
