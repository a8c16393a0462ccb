/*
 * Plays each non-null home transition through the overlay state: progress is reset to 0 and the
 * transition is published, then progress animates to 100 before the transition is cleared.
 */
package eu.elderex.launcher.platform

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.runtime.MutableState

import eu.elderex.launcher.design.animateTo

import kotlinx.coroutines.flow.FlowCollector

internal class EnterHomeOverlayCollector(
    private val progress: MutableState<Float>,
    private val motion: FiniteAnimationSpec<Float>,
    private val transitionState: MutableState<HomeTransition?>,
) : FlowCollector<HomeTransition?> {
    override suspend fun emit(value: HomeTransition?) {
        val transition = value ?: return
        // Progress is reset before the transition is published, so the overlay never draws a new
        // transition at a leftover value.
        progress.value = 0f
        transitionState.value = transition
        progress.animateTo(100f, motion)
        transitionState.value = null
    }
}
