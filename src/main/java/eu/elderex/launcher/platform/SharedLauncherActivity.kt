/*
 * Hosts the launcher's Compose UI in one activity, and mode picks home or assistant behaviour.
 * onCreate restores the session from the saved bundle, tells the view model whether night mode is
 * on, sends back presses to SurfaceController, starts two coroutines tied to the activity
 * lifecycle, and then sets LauncherScreen as the content. The pause, stop, new-intent and save
 * callbacks each forward to the same LauncherSessionState, which the home-event coroutine also
 * reads. The view model comes from ViewModelLazy fed by small producer classes, so the activity's
 * store, factory and extras are read only on first access.
 */
package eu.elderex.launcher.platform

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.CreationExtras
import eu.elderex.launcher.ui.launcher.LauncherSessionState
import eu.elderex.launcher.ui.launcher.LauncherViewModel
import eu.elderex.launcher.ui.launcher.surface.SurfaceController
import eu.elderex.launcher.ui.theme.wallpaperColorsAsState
import kotlinx.coroutines.launch

/**
 * The launcher's activity; [LauncherActivity] (home) and [AssistantActivity] (assist gesture)
 * differ only in [mode].
 */
open class SharedLauncherActivity(val mode: LauncherActivityMode) : AppCompatActivity() {

    enum class LauncherActivityMode { Launcher, Assistant }

    /**
     * First read in onCreate after super.onCreate, when the activity's ViewModelStore and default
     * factory exist; the store keeps the same instance across configuration changes.
     */
    val viewModel: LauncherViewModel by ViewModelLazy(
        LauncherViewModel::class,
        ViewModelStoreProducer(this),
        ViewModelFactoryProducer(this),
        CreationExtrasProducer(null, this),
    )

    /**
     * Passed to LauncherScreen as its transitionManager; internal so other launcher code in the
     * module can reach it.
     */
    internal val enterHomeTransitionManager = HomeTransitionManager()

    /**
     * Per activity instance; it carries state across recreation only through saveTo and
     * restoreFrom on the instance-state bundle.
     */
    private val session = LauncherSessionState()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The bundle is null on a fresh start, so nothing is restored then.
        savedInstanceState?.let(session::restoreFrom)
        // Masks uiMode down to its night bits; only UI_MODE_NIGHT_YES counts as dark, so NO and
        // UNDEFINED both give false.
        viewModel.setSystemDarkMode(
            (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES,
        )
        // The Activity hands back presses to the surface (see SurfaceController.handleBack).
        onBackPressedDispatcher.addCallback(this) { SurfaceController.handleBack() }
        // Runs in lifecycleScope, so it is cancelled when the activity is destroyed.
        lifecycleScope.launch { followBrandBackground() }
        // The home key returns the surface to its home panel.
        lifecycleScope.launch { session.homeEvents.collect { SurfaceController.store?.arriveHome() } }
        // Set after the back callback and collectors are in place; the activity itself and an
        // OrientationCallback let the screen call back into it.
        setContent {
            LauncherScreen(
                activity = this,
                model = viewModel,
                mode = mode,
                transitionManager = enterHomeTransitionManager,
                displaySize = rememberDisplaySize(),
                wallpaperColorsState = wallpaperColorsAsState(),
                activityLifecycle = lifecycle,
                onOrientationChanged = OrientationCallback(this),
            )
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Every new intent goes to the session.
        session.onNewIntent(intent)
    }

    override fun onPause() {
        super.onPause()
        // Wall-clock time, unlike hideIme, which stamps SystemClock uptime.
        session.pauseTime = System.currentTimeMillis()
    }

    override fun onStop() {
        super.onStop()
        session.onLauncherHidden()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Written after super into the same bundle that onCreate later hands to restoreFrom.
        session.saveTo(outState)
    }

    fun onAppLaunched() = session.onAppLaunched()

    fun hideIme() {
        // The hide time is stamped on the uptime clock before the insets controller is asked to
        // hide the keyboard.
        SurfaceController.imeHidingAt = SystemClock.uptimeMillis()
        WindowCompat.getInsetsController(window, window.decorView).hide(WindowInsetsCompat.Type.ime())
    }

    fun applyOrientation(portrait: Boolean) {
        // Only portrait is forced; false goes back to UNSPECIFIED, which lets the system choose
        // and does not force landscape.
        requestedOrientation =
            if (portrait) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
}

/**
 * Forwards each orientation change to host.applyOrientation, keeping a strong reference to host.
 */
private class OrientationCallback(private val host: SharedLauncherActivity) : (Boolean) -> Unit {
    /**
     * Used as LauncherScreen's onOrientationChanged, so true locks portrait and false releases the
     * lock.
     */
    override fun invoke(portrait: Boolean) = host.applyOrientation(portrait)
}

/**
 * Looks up host.viewModelStore at each invocation, not at construction.
 */
private class ViewModelStoreProducer(private val host: ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = host.viewModelStore
}

/**
 * Reads host's default factory at each invocation, not at construction.
 */
private class ViewModelFactoryProducer(private val host: ComponentActivity) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = host.defaultViewModelProviderFactory
}

/**
 * Built here with a null producer, so invoke always falls through to the activity's default
 * creation extras.
 */
private class CreationExtrasProducer(
    private val producer: (() -> CreationExtras)?,
    private val host: ComponentActivity,
) : () -> CreationExtras {
    /**
     * A non-null producer wins; otherwise host's default creation extras are used.
     */
    override fun invoke(): CreationExtras = producer?.invoke() ?: host.defaultViewModelCreationExtras
}
