package eu.elderex.launcher.platform

import androidx.compose.runtime.compositionLocalOf

/**
 * Lets any app surface trigger a Home transition without holding the Activity.
 * Null until one is provided.
 */
internal val LocalHomeTransitionManager = compositionLocalOf<HomeTransitionManager?> { null }
