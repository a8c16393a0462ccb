@file:JvmName("MotionKt")

package eu.elderex.launcher.design

import android.animation.ValueAnimator

import androidx.compose.runtime.Composable

/**
 * True when system animators are disabled (animator duration scale set to 0).
 */
@Composable
fun reducedMotion(): Boolean = !ValueAnimator.areAnimatorsEnabled()

/** Target scale for a pressed surface. */
fun pressScale(pressed: Boolean): Float = if (pressed) 0.972f else 1f
