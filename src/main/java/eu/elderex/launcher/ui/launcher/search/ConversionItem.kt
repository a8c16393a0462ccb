package eu.elderex.launcher.ui.launcher.search

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import eu.elderex.launcher.R
import eu.elderex.launcher.ui.launcher.units.Conversion

internal class ConversionItem(
    private val items: List<Any>,
    private val context: Context,
    private val onLaunched: () -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // Throws ClassCastException unless the item at i is a Conversion.
        val conversion = items[i] as Conversion
        // Rebuilt only when context, conversion or onLaunched changes, so recomposition keeps the
        // same handler.
        val onClick = remember(context, conversion, onLaunched) {
            CopyConversion(context, conversion, onLaunched)
        }
        GlyphRow(
            R.drawable.straighten_24px,
            conversion.output,
            conversion.input,
            i > 0,
            onClick,
        )
    }
}
