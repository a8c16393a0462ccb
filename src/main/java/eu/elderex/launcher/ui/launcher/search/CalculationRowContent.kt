package eu.elderex.launcher.ui.launcher.search

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import eu.elderex.launcher.R
import eu.elderex.launcher.ui.launcher.calculator.Calculation

/** Row renderer for a calculation result. */
internal class CalculationRowContent(
    private val items: List<Calculation>,
    private val context: Context,
    private val onLaunched: () -> Unit,
) {
    /**
     * Only index 0 gets hasPrevious false. The row label is the result, and the readable term is
     * shown beneath it as the subtitle.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val calculation = items[i]
        GlyphRow(
            icon = R.drawable.calculate_24px,
            label = calculation.result,
            subtitle = calculation.readableTerm(),
            hasPrevious = i > 0,
            onClick = remember(context, calculation, onLaunched) { CalculationClick(context, calculation, onLaunched) },
        )
    }
}
