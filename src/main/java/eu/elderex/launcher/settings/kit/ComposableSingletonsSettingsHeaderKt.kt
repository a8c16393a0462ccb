/*
 * Keeps one shared composable that takes a RowScope and emits nothing, built once for callers that
 * need an empty row slot.
 */
package eu.elderex.launcher.settings.kit

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

internal object ComposableSingletonsSettingsHeaderKt {
    val `lambda$1205908716`: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(
        key = 1205908716,
        tracked = false,
    ) @Composable { _: RowScope -> }
}
