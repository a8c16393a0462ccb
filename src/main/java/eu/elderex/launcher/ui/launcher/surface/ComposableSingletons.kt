/*
 * Holds two prebuilt composable lambdas that draw SkipGlyph at a given size and colour, passing
 * true for next and false for previous.
 */
package eu.elderex.launcher.ui.launcher.surface

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

object ComposableSingletons {
  internal val skipNextGlyph: @Composable ((Dp, Color) -> Unit) =
        { size: Dp, color: Color -> SkipGlyph(true, color, size) }
  internal val skipPreviousGlyph: @Composable ((Dp, Color) -> Unit) =
        { size: Dp, color: Color -> SkipGlyph(false, color, size) }
}
