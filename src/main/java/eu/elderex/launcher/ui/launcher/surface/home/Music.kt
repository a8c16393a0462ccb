/*
 * Follows one active media session and exposes its now-playing details as a StateFlow of
 * NowPlaying, which is null when nothing with a title is bound. attach reads the active sessions
 * through the notification listener component, picks one with best, and bind moves the
 * MediaController callback onto it. The callback, the transport commands and a once-a-second
 * ticker all feed publish, which rebuilds the snapshot. The ticker runs only while the bound
 * session is playing and foreground is true, so setForeground must be called whenever the launcher
 * is hidden or shown.
 */
package eu.elderex.launcher.ui.launcher.surface.home

import android.content.ComponentName
import android.content.Context
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.SystemClock
import android.util.Log
import eu.elderex.launcher.platform.NotificationService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class Music(private val context: Context) {

    private var controller: MediaController? = null
    private var sessionsListener: MediaSessionManager.OnActiveSessionsChangedListener? = null
    private var ticker: Job? = null
    /**
     * The supervisor job keeps one failed child from cancelling the scope's other coroutines.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val _state = MutableStateFlow<NowPlaying?>(null)
    val state: StateFlow<NowPlaying?> = _state.asStateFlow()
    

    /**
     * Starts true, so ticking is allowed until setForeground(false) arrives.
     */
    private var foreground = true

    init {
        scope.launch(Dispatchers.Main) { attach() }
    }

    fun attach() {
        val manager = context.getSystemService(MediaSessionManager::class.java) ?: return
        // Session access is checked against this notification listener, and without notification
        // access both calls below throw SecurityException, which is caught and logged.
        val component = ComponentName(context, NotificationService::class.java)
        // Watch the session set so we latch onto a session even if a player
        // registers it only after we attached. Registered once (guarded).
        run {
            if (sessionsListener == null) {
                sessionsListener = MediaSessionManager.OnActiveSessionsChangedListener { list ->
                    bind(best(list))
                }
                try {
                    manager.addOnActiveSessionsChangedListener(sessionsListener!!, component)
                } catch (e: SecurityException) {
                    // Cleared so that a later attach tries the registration again.
                    sessionsListener = null
                    Log.w("NCSK/Music", "no notification access; media sessions stay hidden", e)
                }
            }
            val active = try {
                manager.getActiveSessions(component)
            } catch (e: SecurityException) {
                Log.w("NCSK/Music", "no notification access; media sessions stay hidden", e)
                null
            }
            // A failed read yields null, and binding null clears the published state.
            bind(best(active))
        }

    }

    /** Toggle play/pause on the attached session. */
    fun playPause() {
        val transport = controller?.transportControls ?: return
        // publish below still sees the state from before the command, and onPlaybackStateChanged
        // republishes once the player reports the change.
        if (controller?.playbackState?.state == PlaybackState.STATE_PLAYING) {
            transport.pause()
        } else {
            transport.play()
        }
        publish()
    }
    
    fun next() {
        controller?.transportControls?.skipToNext()
    }
    
    fun previous() {
        controller?.transportControls?.skipToPrevious()
    }

    /**
     * Pick the active session to follow. Priority:
     * 1. Any session in PLAYING or BUFFERING state
     * 2. Any session with metadata (title)
     * 3. First session in the list
     */
    private fun best(list: List<MediaController>?): MediaController? {
        if (list.isNullOrEmpty()) return null
        
        // Example: for a paused session with a title followed by a buffering one, the buffering
        // one wins; for two paused sessions where only the second has a title, the second wins.
        return list.firstOrNull {
            val state = it.playbackState?.state
            state == PlaybackState.STATE_PLAYING || state == PlaybackState.STATE_BUFFERING
        } ?: list.firstOrNull {
            it.metadata?.getString(MediaMetadata.METADATA_KEY_TITLE) != null
        } ?: list.first()
    }

    private fun bind(next: MediaController?) {
        // Re-bind callback when the active session changes.
        if (next?.sessionToken != controller?.sessionToken) {
            controller?.unregisterCallback(callback)
            controller = next
            controller?.registerCallback(callback)
            // Stops the old session's ticker; it restarts below if the new session is already
            // playing.
            stopTicker()
        }
        publish()
        // Start ticking if the session is already playing at bind time.
        if (next?.playbackState?.state == PlaybackState.STATE_PLAYING) {
            startTicker()
        }
    }

    private fun publish() {
        val c = controller
        val meta = c?.metadata
        val state = c?.playbackState
        val title = meta?.getString(MediaMetadata.METADATA_KEY_TITLE)
        if (c == null || title.isNullOrBlank()) {
            _state.value = null
            return
        }
        // Duration: metadata first, then the session extras.
        val metaDuration = runCatching {
            meta.getLong(MediaMetadata.METADATA_KEY_DURATION)
        }.getOrNull() ?: 0L
        val duration = metaDuration
            .takeIf { it > 0L }
            ?: runCatching {
                c.extras?.getLong(MediaMetadata.METADATA_KEY_DURATION)
            }.getOrNull() ?: 0L
        val position = state?.let { playback ->
            var pos = playback.position
            // Example: a position of 30000 ms updated 2500 ms ago at speed 1.0 gives 32500,
            // clamped to the duration when that is known.
            if (playback.state == PlaybackState.STATE_PLAYING && playback.lastPositionUpdateTime > 0) {
                val elapsed = SystemClock.elapsedRealtime() - playback.lastPositionUpdateTime
                pos += (elapsed * playback.playbackSpeed).toLong()
            }
            if (duration > 0) pos.coerceIn(0L, duration) else pos.coerceAtLeast(0L)
        } ?: 0L
        // Floor the position to whole seconds.
        val shownPosition = position / 1000L * 1000L
        _state.value = NowPlaying(
            title = title,
            artist = meta.getString(MediaMetadata.METADATA_KEY_ARTIST),
            isPlaying = state?.state == PlaybackState.STATE_PLAYING,
            position = shownPosition,
            duration = duration,
            canSkipNext = state == null || state.actions and PlaybackState.ACTION_SKIP_TO_NEXT != 0L,
            canSkipPrevious = state == null || state.actions and PlaybackState.ACTION_SKIP_TO_PREVIOUS != 0L,
            playerPackage = c.packageName,
        )
    }

    fun setForeground(foreground: Boolean) {
        if (this.foreground == foreground) return
        this.foreground = foreground
        if (foreground) {
            publish()
            if (controller?.playbackState?.state == PlaybackState.STATE_PLAYING) {
                startTicker()
            }
        } else {
            stopTicker()
        }
    }

    private fun startTicker() {
        if (!foreground) return
        // Repeated playing events must not start a second loop.
        if (ticker?.isActive == true) return
        // Republish once a second so the shown position advances;
        // setForeground stops the ticker while the launcher is hidden.
        ticker = scope.launch {
            while (isActive) {
                delay(1_000)
                publish()
            }
        }
    }

    private fun stopTicker() {
        ticker?.cancel()
        ticker = null
    }

    private val callback = object : MediaController.Callback() {
        override fun onMetadataChanged(meta: MediaMetadata?) = publish()
        override fun onPlaybackStateChanged(state: PlaybackState?) {
            publish()
            // Tick only while this session is playing.
            if (state?.state == PlaybackState.STATE_PLAYING) {
                startTicker()
            } else {
                stopTicker()
            }
        }

        override fun onSessionDestroyed() {
            // Once the session is gone, a new one is picked up only through the sessions listener
            // or another call to attach.
            controller?.unregisterCallback(this)
            controller = null
            _state.value = null
            stopTicker()
        }
    }
}
