package eu.elderex.launcher.ui.launcher

import android.content.Intent
import android.os.Bundle
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * The launcher activity's session book-keeping — what it launched, when it paused,
 * and the one-shot "go home" flow — as one focused unit. It knows nothing about views,
 * the drawer, or Compose; it just records lifecycle facts and exposes the home-event flow.
 */
class LauncherSessionState {

    /** True once an app was launched this session — `onResume` after that means "returning". */
    var appLaunched = false
        /**
         * Only onAppLaunched and restoreFrom write this. Nothing in this class clears it.
         */
        private set

    /** Set together with [appLaunched] when an app is launched. */
    var pauseOnHome = false
        private set

    /** True while handling a `new intent`; cleared when the launcher is next hidden. */
    var isNewIntent = false
        private set

    /** Timestamp of the last pause. `0` = none recorded. */
    var pauseTime = 0L
        /**
         * Writable within the module. Apart from restoreFrom, this class never sets it.
         */
        internal set

    /** "Go home" events: a home-intent or an `ACTION_MAIN` launcher intent. Emitted with
     *  `tryEmit` into a flow with a one-slot extra buffer. */
    private val _homeEvents = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /**
     * With no replay, an emit with no collector is dropped. The single buffer slot lets tryEmit
     * succeed without suspending; a second event arriving before the first is taken is lost.
     */
    val homeEvents: SharedFlow<Unit> = _homeEvents.asSharedFlow()

    /** A user launched something — arms the leaving/returning sequence. */
    fun onAppLaunched() {
        appLaunched = true
        pauseOnHome = true
    }

    /**
     * Route a `new intent`: always mark it handled, and emit a [homeEvents] signal when it's
     * the device's home-key press (or an `ACTION_MAIN` launcher intent). Every other intent
     * is ignored.
     */
    fun onNewIntent(intent: Intent) {
        // Set before the check, so a non-home intent is still marked handled.
        isNewIntent = true
        // Either test suffices, so an ACTION_MAIN intent without the home category also emits.
        if (intent.hasCategory(Intent.CATEGORY_HOME) || intent.action == Intent.ACTION_MAIN) {
            _homeEvents.tryEmit(Unit)
        }
    }

    /** The launcher hid — the resume handling for this generation is done. */
    fun onLauncherHidden() {
        isNewIntent = false
    }

    // — Rotation / process-death persistence of the four flags this state owns.
    // homeEvents is one-shot and is not persisted.

    /** Snapshot the four flags into [bundle]. */
    fun saveTo(bundle: Bundle) {
        // These keys must match those read in restoreFrom.
        bundle.putBoolean("appLaunched", appLaunched)
        bundle.putBoolean("pauseOnHome", pauseOnHome)
        bundle.putBoolean("isNewIntent", isNewIntent)
        bundle.putLong("pauseTime", pauseTime)
    }

    /** Restore the four flags from [bundle]; a missing key reads the default (false / 0). */
    fun restoreFrom(bundle: Bundle) {
        appLaunched = bundle.getBoolean("appLaunched")
        pauseOnHome = bundle.getBoolean("pauseOnHome")
        isNewIntent = bundle.getBoolean("isNewIntent")
        pauseTime = bundle.getLong("pauseTime")
    }

    companion object
}
