/*
 * Holds an optional start rectangle, an optional target rectangle and an optional icon composable
 * for a home transition; every field defaults to null.
 */
package eu.elderex.launcher.platform

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect

data class HomeTransition(
    val startBounds: IntRect? = null,
    val targetBounds: IntRect? = null,
    val icon: (@Composable (IntOffset, () -> Float) -> Unit)? = null,
)
