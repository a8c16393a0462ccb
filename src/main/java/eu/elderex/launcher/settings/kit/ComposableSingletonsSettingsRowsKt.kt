/*
 * Keeps shared composables for row content: one shows a pair's first element as text, and two show
 * the platform OK and Cancel labels.
 */
package eu.elderex.launcher.settings.kit

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource

internal object ComposableSingletonsSettingsRowsKt {
    /**
     * The pair's first element must be a String, or the cast throws ClassCastException; the second
     * element is ignored.
     */
    val `lambda$-1278846454`: Function4<Any?, Any?, Composer, Int, Any?> = composableLambdaInstance(
        key = -1278846454,
        tracked = false,
    ) @Composable { _: RowScope, pair: Pair<*, *> -> Text(text=(pair.first as String)) }

    /**
     * These labels come from android.R strings, so they follow the device's current locale.
     */
    val `lambda$2002292067`: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(
        key = 2002292067,
        tracked = false,
    ) @Composable { _: RowScope -> Text(text=stringResource(id=android.R.string.ok)) }

    val `lambda$216888805`: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(
        key = 216888805,
        tracked = false,
    ) @Composable { _: RowScope -> Text(text=stringResource(id=android.R.string.cancel)) }
}
