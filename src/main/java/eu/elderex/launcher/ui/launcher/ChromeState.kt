package eu.elderex.launcher.ui.launcher

import eu.elderex.launcher.ui.settings.SystemBarColors

/**
 * Observable launcher state the screen renders from — system-bar tones, bubble/wallpaper/widget
 * flags, orientation lock, the home-widgets override, the brand-canvas flag, the panel flag, and
 * the snap-sheet flag. Holds no gesture actions (those live in [LauncherViewModel.gestures]).
 */
data class ChromeState(
    val dimWallpaper: Boolean = false,   // dim the wallpaper for legibility
    val statusBarTone: SystemBarColors = SystemBarColors.Auto,
    val navigationTone: SystemBarColors = SystemBarColors.Auto,
    val chargeBubbles: Boolean = false,  // floating bubbles while charging
    val hideStatusBar: Boolean = false,
    val hideNavigationBar: Boolean = false,
    val lockedPortrait: Boolean = false, // pin to portrait unless Auto
    val homeWidgets: Boolean? = null,    // null = no explicit value
    val brandCanvas: Boolean = false,    // any canvas style other than the plain wallpaper
    val bgCanvas: Boolean = false,       // the "topography" texture style
    val widgetPanels: Boolean = true,    // framed cards around widgets/folder rows; off = flush grid
    val blurBackground: Boolean = false, // blur the wallpaper behind a revealed drawer
    val snapToTop: Boolean = false,      // auto-expand the drawer on open, scroll to top on close
)
