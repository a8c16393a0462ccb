package eu.elderex.launcher.ui.launcher.surface

import eu.elderex.launcher.ui.launcher.apps.AppEntry

/**
 * A panel that can be open over [Panel.Home].
 *
 * - [Home]: no panel open.
 * - [Spotlight]: the search drawer (the bound search gesture).
 * - [Feed]: a feed panel, optionally pinned to one [Feed.provider].
 * - [Launching]: an [AppEntry] being launched.
 */
sealed interface Panel {
    /**
     * The resting state: swipes run their bound actions only here, and isActive is never true
     * here.
     */
    data object Home : Panel

    data object Spotlight : Panel

    /** @param provider the feed's provider id, or null. */
    data class Feed(val provider: String?) : Panel

    data class Launching(val app: AppEntry) : Panel
}
