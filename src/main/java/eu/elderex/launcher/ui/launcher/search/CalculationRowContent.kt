/*
 * Draws the calculation result at a lazy-list index through CalculatorRow, handing it the context
 * and the shared launch callback.
 */
package eu.elderex.launcher.ui.launcher.search

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import eu.elderex.launcher.ui.launcher.calculator.Calculation

/** Row renderer for a calculation result. */
internal class CalculationRowContent(
    private val items: List<Calculation>,
    private val context: Context,
    private val onLaunched: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val calculation = items[i]
        // The second argument is the divider flag: false for index 0 and true for each later row.
        CalculatorRow(calculation, i > 0, context, onLaunched)
    }
}
