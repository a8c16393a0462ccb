/*
 * Builds the launcher's root Compose screen and keeps the activity window in step with it.
 * LauncherScreen asks for the contacts and calendar permissions at most once. It collects the view
 * model's chrome state and derives a system bar style from that state and the wallpaper colors. It
 * then provides the transition manager, display size, snackbar and wallpaper values as composition
 * locals before handing off to LauncherChrome. LauncherChrome applies the bar style and reports
 * portrait locking. Once gestures and home widgets are present, it lays out the surface, the
 * snackbar host and the enter-home overlay. EnterHomeOverlay collects transitions while the
 * activity is resumed and draws the moving icon from a progress state it shares with the
 * collector.
 */
package eu.elderex.launcher.platform

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.IntOffset
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.flowWithLifecycle
import eu.elderex.launcher.design.darkMode as darkModeLocal
import eu.elderex.launcher.design.DarkTextOnWallpaper
import eu.elderex.launcher.design.DisplaySize
import eu.elderex.launcher.design.LayerHost
import eu.elderex.launcher.design.NavBarEffects
import eu.elderex.launcher.design.ProvideCompositionLocals
import eu.elderex.launcher.design.Snackbar
import eu.elderex.launcher.design.wallpaper
import eu.elderex.launcher.ui.launcher.ChromeState
import eu.elderex.launcher.ui.launcher.GestureMap
import eu.elderex.launcher.ui.launcher.LauncherViewModel
import eu.elderex.launcher.ui.launcher.calendar.CalendarSync
import eu.elderex.launcher.ui.launcher.contacts.Contacts
import eu.elderex.launcher.ui.launcher.surface.LauncherSurface
import eu.elderex.launcher.ui.settings.SystemBarColors
import eu.elderex.launcher.ui.theme.LauncherTheme
import eu.elderex.launcher.ui.theme.WallpaperColors

/**
 * Applies the system bar visibility and appearance from [style] to the activity window.
 */
@Composable
fun ApplySystemBars(
    activity: SharedLauncherActivity,
    style: SystemBarStyle,
) {
    val view = LocalView.current
    val window = activity.window
    // The effect restarts only when the style, window or view changes, and each run reapplies all
    // four settings.
    LaunchedEffect(style, window, view) {
        val controller = WindowCompat.getInsetsController(activity.window, view)
        // Hidden bars can still be pulled in by a swipe and then hide again.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        val statusBars = WindowInsetsCompat.Type.statusBars()
        val navigationBars = WindowInsetsCompat.Type.navigationBars()
        // Each bar is shown explicitly when it is not hidden, so a style change that stops hiding
        // a bar brings it back.
        if (style.hideStatus) {
            controller.hide(statusBars)
        } else {
            controller.show(statusBars)
        }
        if (style.hideNavigation) {
            controller.hide(navigationBars)
        } else {
            controller.show(navigationBars)
        }

        // A light appearance draws dark bar icons; rememberSystemBarStyle sets it from readable().
        controller.isAppearanceLightStatusBars = style.lightStatus
        controller.isAppearanceLightNavigationBars = style.lightNavigation
    }
}

@Composable
fun rememberDisplaySize(): Size {
    // The metrics are read on every recomposition, but a new Size is built only when the width or
    // height changes, such as on rotation.
    val display = Resources.getSystem().displayMetrics
    return remember(display.widthPixels, display.heightPixels) {
        Size(display.widthPixels.toFloat(), display.heightPixels.toFloat())
    }
}

@Composable
internal fun LauncherScreen(
    activity: SharedLauncherActivity,
    model: LauncherViewModel,
    mode: SharedLauncherActivity.LauncherActivityMode,
    transitionManager: HomeTransitionManager,
    displaySize: Size,
    wallpaperColorsState: State<WallpaperColors>,
    activityLifecycle: Lifecycle,
    onOrientationChanged: (Boolean) -> Unit,
) {
    // Notifies the contacts and calendar sources once their permission is granted.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        if (results[Manifest.permission.READ_CONTACTS] == true) Contacts.source().onPermissionGranted()
        // A permission that was refused, or is absent from the result map, leaves its source
        // untouched.
        if (results[Manifest.permission.READ_CALENDAR] == true) CalendarSync.source().onPermissionGranted()
    }

    // Asks for the missing permissions only once per install.
    LaunchedEffect(Unit) {
        // The flag is written before the request is launched. A dismissed dialog or a failed
        // launch therefore never triggers a second request. When both permissions are already
        // granted, nothing is written, and the check runs again on the next start.
        val prefs = activity.getSharedPreferences("ncsk_permissions", Context.MODE_PRIVATE)
        if (prefs.getBoolean("asked", false)) return@LaunchedEffect

        val perms = listOf(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALENDAR)
        val missing = perms.filter { ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) {
            prefs.edit().putBoolean("asked", true).apply()
            // A failure to launch the request is swallowed, and the flag stays set.
            runCatching { permissionLauncher.launch(missing.toTypedArray()) }
        }
    }

    val snackbar = remember { SnackbarHostState() }
    val chrome by model.chrome.collectAsState()
    val wallpaperColors by wallpaperColorsState
    val systemBarStyle = rememberSystemBarStyle(chrome = chrome, wallpaperColors = wallpaperColors)
    val dimWallpaper = chrome.dimWallpaper

    CompositionLocalProvider(
        LocalHomeTransitionManager provides transitionManager,
        DisplaySize provides displaySize,
        Snackbar provides snackbar,
        wallpaper provides wallpaperColors,
        // A dimmed wallpaper never gets dark text.
        DarkTextOnWallpaper provides (!dimWallpaper && wallpaperColors.supportsDarkText),
    ) {
        LauncherTheme {
            ProvideCompositionLocals {
                LauncherChrome(
                    activity = activity,
                    model = model,
                    mode = mode,
                    transitionManager = transitionManager,
                    snackbar = snackbar,
                    systemBarStyle = systemBarStyle,
                    chrome = chrome,
                    gestures = model.gestures.collectAsState().value,
                    activityLifecycle = activityLifecycle,
                    onOrientationChanged = onOrientationChanged,
                )
            }
        }
    }
}

@Composable
internal fun LauncherChrome(
    activity: SharedLauncherActivity,
    model: LauncherViewModel,
    mode: SharedLauncherActivity.LauncherActivityMode,
    transitionManager: HomeTransitionManager,
    snackbar: SnackbarHostState,
    systemBarStyle: SystemBarStyle,
    chrome: ChromeState,
    gestures: GestureMap?,
    activityLifecycle: Lifecycle,
    onOrientationChanged: (Boolean) -> Unit,
) {
    ApplySystemBars(
        activity = activity,
        style = systemBarStyle,
    )

    // This runs on the first composition and again whenever the portrait lock changes.
    LaunchedEffect(chrome.lockedPortrait) {
        onOrientationChanged(chrome.lockedPortrait)
    }

    // Bars and orientation are applied above this point, so they take effect while gestures or
    // home widgets are still null.
    if (gestures == null || chrome.homeWidgets == null) return

    val darkMode = darkModeLocal.current
    // The wallpaper is dimmed with 30% black only when dimming is on and dark mode is active;
    // otherwise the backdrop is black at alpha 0.001.
    val dimBackdrop = if (chrome.dimWallpaper && darkMode) {
        Color.Black.copy(alpha = 0.30f)
    } else Color.Black.copy(alpha = 0.001f)
    // The charge effects, surface, snackbar host and overlay are added to the host in this order.
    LayerHost(Modifier.fillMaxSize().background(dimBackdrop), Alignment.BottomCenter) {
        if (chrome.chargeBubbles) NavBarEffects(Modifier.fillMaxSize())
        LauncherSurface(
            mode,
            gestures,
            chrome.brandCanvas,
            chrome.bgCanvas,
            chrome.widgetPanels,
            false,
            chrome.snapToTop,
        )
        // The padding keeps snackbars clear of the navigation bar and the on-screen keyboard.
        SnackbarHost(
            snackbar,
            modifier = Modifier
                .navigationBarsPadding()
                .imePadding()
        )
        EnterHomeOverlay(
            manager = transitionManager,
            lifecycle = activityLifecycle,
        )
    }
}

@Composable
fun rememberSystemBarStyle(
    chrome: ChromeState,
    wallpaperColors: WallpaperColors,
): SystemBarStyle {
    // A Dark tone always asks for dark icons, and Auto follows the wallpaper. For example, Auto
    // over a wallpaper that supports dark text gives lightStatus true, while any other tone gives
    // false.
    fun readable(tone: SystemBarColors): Boolean = when (tone) {
        SystemBarColors.Dark -> true
        SystemBarColors.Auto -> wallpaperColors.supportsDarkText
        else -> false
    }

    return SystemBarStyle(
        lightStatus = readable(chrome.statusBarTone),
        lightNavigation = readable(chrome.navigationTone),
        hideStatus = chrome.hideStatusBar,
        hideNavigation = chrome.hideNavigationBar,
    )
}

@Composable
internal fun BoxScope.EnterHomeOverlay(
    manager: HomeTransitionManager,
    lifecycle: Lifecycle,
) {
    // Progress starts at 100 and the transition at null, so nothing is drawn until the collector
    // publishes a transition.
    val progress = remember { mutableStateOf(100f) }
    val transitionState = remember { mutableStateOf<HomeTransition?>(null) }
    // The collector is built once per effect launch, so it keeps the spec read at that time until
    // the manager or lifecycle changes.
    val motion = MaterialTheme.motionScheme.defaultSpatialSpec<Float>()

    // Transitions are collected only while the lifecycle is at least RESUMED. Leaving that state
    // cancels the collection, and it restarts on the next resume.
    LaunchedEffect(manager, lifecycle) {
        manager.currentTransition
            .flowWithLifecycle(lifecycle, Lifecycle.State.RESUMED)
            .collect(EnterHomeOverlayCollector(progress, motion, transitionState))
    }

    // If the transition or either of its bounds is missing, the overlay draws nothing.
    val transition = transitionState.value ?: return
    val startBounds = transition.startBounds ?: return
    val targetBounds = transition.targetBounds ?: return

    // Distance and half the size difference between start and target; both shrink to zero as progress reaches 100.
    val offsetX = startBounds.center.x - targetBounds.center.x
    val offsetY = startBounds.center.y - targetBounds.center.y
    // With a start side of 50 and a target side of 100, scaleDelta is (0.5 − 1) × 0.5 = −0.25. The
    // icon then starts at scale 0.75 and ends at 1.
    val scaleDelta = (startBounds.minDimension.toFloat() / targetBounds.minDimension - 1f) * 0.5f

    Box(
        Modifier
            .align(Alignment.TopStart)
            .graphicsLayer {
                // Progress is read inside the layer block, so each animation frame updates the
                // layer without recomposing the Box. The range 0 to 100 maps to a fraction from 0
                // to 1.
                val fraction = progress.value * 0.01f
                transformOrigin = TransformOrigin.Center
                val remaining = 1f - fraction
                // If the target's left is 200 and offsetX is −100, translationX is 100 at progress
                // 0, 150 at 50, and 200 at 100.
                translationX = targetBounds.left + offsetX * remaining
                translationY = targetBounds.top + offsetY * remaining
                // The icon fades in as it moves, becoming fully opaque when it reaches the target.
                alpha = fraction
                val scale = scaleDelta * remaining + 1f
                scaleX = scale
                scaleY = scale
            }
    ) {
        // The icon receives the starting offset and a lambda that reads the current fraction each
        // time it is called.
        transition.icon?.invoke(IntOffset(offsetX, offsetY), { progress.value * 0.01f })
    }
}
