/*
 * Pairs a composable's content with the float z-index it is layered at.
 */
package eu.elderex.launcher.design

import androidx.compose.runtime.Composable

data class LayerEntry(
    val zIndex: Float,
    val content: @Composable () -> Unit,
)
