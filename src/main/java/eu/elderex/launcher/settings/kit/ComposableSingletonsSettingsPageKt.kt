/*
 * Keeps two shared, empty composables built once: one with no parameters and one that takes a
 * RowScope, for callers that need empty content slots.
 */
package eu.elderex.launcher.settings.kit

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

internal object ComposableSingletonsSettingsPageKt {
    /**
     * The Function2 type takes only a Composer and an Int because this block has no parameters of
     * its own.
     */
    val `lambda$179263576`: Function2<Composer, Int, Any?> = composableLambdaInstance(
        key = 179263576,
        tracked = false,
    ) @Composable { }

    val `lambda$998828985`: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(
        key = 998828985,
        tracked = false,
    ) @Composable { _: RowScope -> }
}
