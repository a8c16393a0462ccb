/*
 * Draws the Conversion at index i of a shared result list as a row, passing the context and launch
 * callback through.
 */
package eu.elderex.launcher.ui.launcher.search

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import eu.elderex.launcher.ui.launcher.units.Conversion

internal class ConversionItem(
    private val items: List<Any>,
    private val context: Context,
    private val onLaunched: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val conversion = items[i] as Conversion
        // Index 0 gets false; every later index gets true.
        ConversionRow(conversion, i > 0, context, onLaunched)
    }
}
