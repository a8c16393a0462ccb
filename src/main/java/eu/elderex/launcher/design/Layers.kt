package eu.elderex.launcher.design

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex

val LocalLayers = compositionLocalOf { LayerStack() }

/**
 * The z-index of the layer whose content is currently rendering on this branch
 * of the tree, or `0f` if it reads this inside the base content.
 */
val LocalZIndex = compositionLocalOf { 0f }

/**
 * Renders [content] on a layer above whatever is rendering it on this branch of
 * the tree.
 *
 * The layer registers itself with the nearest [LayerHost] when it enters the
 * composition and unregisters at [DisposableEffect][androidx.compose.runtime.DisposableEffect]
 * dispose, so all you need is to compose it.
 *
 * @param zIndex The z-index the layer is rendered at.
 * @param content What this layer draws.
 *
  * @see LayerHost
 */
@Composable
fun Layer(
  zIndex: Float = LocalZIndex.current + 1f,
  content: @Composable () -> Unit
) {
  val stack = LocalLayers.current

  // Keyed on content as well, so passing a new lambda instance re-registers the layer: the old
  // entry is removed and a new one added, which can change its order among equal z-indices.
  DisposableEffect(stack, content, zIndex) {
    val entry = LayerEntry(zIndex, content)
    stack.add(entry)

    onDispose {
      stack.remove(entry)
    }
  }
}

/**
 * Places [Layer]s in the hierarchy it wraps over [content], each of which is
 * rendered above everything else on its own branch of it.
 *
 * @param modifier Applied to [content], not to the layers.
 * @param alignment How to align [content] inside the host.
 *
  * @see Layer
 */
@Composable
fun LayerHost(
  modifier: Modifier = Modifier,
  alignment: Alignment = Alignment.TopStart,
  content: @Composable BoxScope.() -> Unit
) {
  val stack = remember { LayerStack() }

  CompositionLocalProvider(
    LocalLayers provides stack
  ) {
    Box(Modifier) {
      // Base content sits at 0f, so default layers (1f) draw above it.
      Box(modifier.zIndex(0f), alignment, content = content)

      for (entry in stack.visible) {
        Box(Modifier.zIndex(entry.zIndex)) {
          // A Layer nested in this one reads this value, so its default z-index is one higher: a
          // layer at 1f hosts children at 2f.
          CompositionLocalProvider(
            LocalZIndex provides entry.zIndex
          ) {
            entry.content()
          }
        }
      }
    }
  }
}
