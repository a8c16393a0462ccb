/*
 * Click action that copies a calculation's result to the clipboard, then calls onAction, using the
 * context and calculation it was built with.
 */
package eu.elderex.launcher.ui.launcher.search

import android.content.Context
import eu.elderex.launcher.ui.launcher.calculator.Calculation

internal class CopyCalculation(
    private val context: Context,
    private val calculation: Calculation,
    private val onAction: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        copyToClipboard(context, calculation.result)
        onAction()
    }
}
