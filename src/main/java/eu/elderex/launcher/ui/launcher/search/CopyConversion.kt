package eu.elderex.launcher.ui.launcher.search

import android.content.Context
import eu.elderex.launcher.ui.launcher.units.Conversion

internal class CopyConversion(
    private val context: Context,
    private val conversion: Conversion,
    private val onAction: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Copies the converted output, not the input, then always calls onAction.
        copyToClipboard(context, conversion.output)
        onAction()
    }
}
