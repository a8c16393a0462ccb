package eu.elderex.launcher.ui.settings.main

import androidx.compose.animation.core.spring
import androidx.compose.foundation.pager.PagerState

// Named apart from PagerState.scrollToPage, which as a member would shadow this extension.
suspend fun PagerState.springToPage(index: Int) {
    // Suspends until the page settles; damping below 1 allows slight overshoot.
    animateScrollToPage(
        page = index,
        animationSpec = spring(
            dampingRatio = 0.88f,
            stiffness = 420f
        )
    )
}
