/*
 * Binds to a feed overlay service in another package, forwards the launcher's drag, visibility and
 * navigation commands to it, and receives its scroll and status callbacks on the same object.
 * Construction registers a lifecycle observer and starts binding. onServiceConnected checks the
 * binder's descriptor, then sends the window configuration and the host's started/resumed bits.
 * One volatile connection state decides whether commands reach the provider, and failed
 * descriptors or dead bindings trigger a limited number of rebinds through FeedRetry.
 */
package eu.elderex.launcher.feed

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.os.RemoteException
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import eu.elderex.feed.IFeedOverlay
import eu.elderex.feed.IFeedOverlayCallback
import eu.elderex.launcher.ui.AppLog
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

class FeedClient(
    private val host: AppCompatActivity,
    private val providerIntent: Intent,
) : IFeedOverlayCallback.Stub(), FeedConnection, ServiceConnection, DefaultLifecycleObserver {
    /**
     * Only Attached holds a usable overlay; every command goes through overlay(), so in any other
     * state commands return without doing anything.
     */
    sealed interface ConnectionState {
        data object Disconnected : ConnectionState
        data object Resolving : ConnectionState
        data class Attached(val overlay: IFeedOverlay) : ConnectionState
        data object Broken : ConnectionState
    }

    val providerInstalled = MutableStateFlow(true)
    /**
     * True only after sendConfiguration succeeded on the current binding; every disconnect path
     * resets it to false.
     */
    override val overlayReady = MutableStateFlow(false)
    val contentAvailable = MutableStateFlow(false)
    /**
     * The extra buffer lets tryEmit on the binder thread succeed without suspending while slow
     * collectors still have up to 64 values pending; beyond that tryEmit fails and the value is
     * dropped.
     */
    override val reportedScroll = MutableSharedFlow<Float>(extraBufferCapacity = 64)

    override fun onScrollChanged(progress: Float) {
        reportedScroll.tryEmit(progress)
    }

    /**
     * The status code is ignored: any change re-queries hasContent, and a failed remote call
     * counts as no content.
     */
    override fun onStatusChanged(status: Int) {
        val overlay = overlay() ?: return
        contentAvailable.value = runCatching { overlay.hasContent() }.getOrDefault(false)
    }

    /**
     * Volatile so that binder-thread callbacks such as onStatusChanged see the latest state.
     */
    @Volatile
    private var state: ConnectionState = ConnectionState.Disconnected
    private val bindFlags = Context.BIND_AUTO_CREATE or Context.BIND_IMPORTANT
    /**
     * Reset on each successful attach, so the retry limit applies per run of consecutive failures.
     */
    private var attemptCount = 0

    // Bit 0: host started, bit 1: host resumed.
    private val hostState: Int
        get() = (if (hostStarted) 0x1 else 0) or (if (hostResumed) 0x2 else 0)

    /**
     * Feeds hostState; for example, started but paused gives 0x1, and started and resumed gives
     * 0x3.
     */
    private var hostStarted = false
    private var hostResumed = false

    /**
     * addObserver replays events up to the host's current state, so the flags are set before the
     * first attach can send them.
     */
    init {
        host.lifecycle.addObserver(this)
        connect()
    }

    private fun connect() {
        // A null result means no service matches the intent, for example when the provider package
        // is not installed; then no bind is attempted.
        val service = host.packageManager.resolveService(providerIntent, 0)
        if (service?.serviceInfo == null) {
            state = ConnectionState.Broken
            providerInstalled.value = false
            overlayReady.value = false
            return
        }
        state = ConnectionState.Resolving
        providerInstalled.value = true
        host.bindService(providerIntent, this, bindFlags)
    }

    private fun reconnect() {
        // Unbinding first keeps a single binding before connect binds again.
        disconnectBinding()
        connect()
    }

    override fun release() {
        host.lifecycle.removeObserver(this)
        disconnectBinding()
    }

    private fun disconnectBinding() {
        // unbindService throws when this connection is not bound, as after a failed resolve or a
        // second release, so the error is swallowed.
        runCatching { host.unbindService(this) }
        state = ConnectionState.Disconnected
        overlayReady.value = false
    }

    private fun overlay(): IFeedOverlay? =
        (state as? ConnectionState.Attached)?.overlay

    override fun beginDrag() {
        val overlay = overlay() ?: return
        runCatching(overlay::onScrollStarted).onFailure(AppLog::exception)
    }

    override fun endDrag() {
        val overlay = overlay() ?: return
        runCatching(overlay::onScrollEnded).onFailure(AppLog::exception)
    }

    override fun moveTo(progress: Float) {
        val overlay = overlay() ?: return
        runCatching { overlay.onScroll(progress) }.onFailure(AppLog::exception)
    }

    override fun show() {
        val overlay = overlay() ?: return
        runCatching(overlay::open).onFailure(AppLog::exception)
    }

    override fun hide() {
        val overlay = overlay() ?: return
        runCatching(overlay::close).onFailure(AppLog::exception)
    }

    /**
     * True only when an overlay is attached and its goBack returns true; a missing overlay or a
     * remote failure yields false.
     */
    override fun goBack(): Boolean =
        runCatching { overlay()?.goBack() }.getOrDefault(false) == true

    override fun goHome(): Boolean =
        runCatching { overlay()?.goHome() }.getOrDefault(false) == true

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        // A null binder marks the connection broken without retrying.
        if (service == null) {
            markBroken()
            return
        }
        val descriptor =
            runCatching { service.interfaceDescriptor }.getOrNull()
        // A binder for another interface, or one whose descriptor cannot be read, is treated as
        // broken, and a rebind is tried while retries remain.
        if (descriptor != "eu.elderex.feed.IFeedOverlay") {
            markBroken()
            retryIfNeeded()
            return
        }

        attachOverlay(IFeedOverlay.Stub.asInterface(service))
    }

    private fun attachOverlay(overlay: IFeedOverlay) {
        state = ConnectionState.Attached(overlay)
        // The count resets as soon as the descriptor matched, even if configuration then fails.
        attemptCount = 0
        runCatching {
            sendConfiguration(overlay)
            overlayReady.value = true
        }.onFailure {
            AppLog.exception(it)
            // markBroken sets Broken, then disconnectBinding leaves the state Disconnected with
            // providerInstalled still false; no retry is started from here.
            markBroken()
            disconnectBinding()
        }
    }

    @Throws(RemoteException::class)
    private fun sendConfiguration(overlay: IFeedOverlay) {
        val params = host.window.attributes
        val data = Bundle().apply {
            putParcelable("layout_params", params)
            putParcelable("configuration", host.resources.configuration)
            putInt("client_options", bindFlags)
        }
        // This object goes along as the callback for scroll and status updates.
        overlay.windowAttached(data, this)
        // Lifecycle changes before attach were not forwarded, so the current bits are pushed now.
        overlay.setActivityState(hostState)
    }

    private fun markBroken() {
        state = ConnectionState.Broken
        providerInstalled.value = false
        overlayReady.value = false
    }

    private fun retryIfNeeded() {
        // With a limit of five, counts 0 through 4 each allow one reconnect; at 5 nothing more
        // happens until an attach resets the count.
        if (FeedRetry.canRetry(attemptCount)) {
            attemptCount = FeedRetry.nextAttempt(attemptCount)
            reconnect()
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        // No retry here: the binding stays registered, so the system may call onServiceConnected
        // again when the service returns.
        state = ConnectionState.Disconnected
        overlayReady.value = false
    }

    /**
     * A dead binding never reconnects by itself, so a fresh bind is tried while retries remain.
     */
    override fun onBindingDied(name: ComponentName?) {
        state = ConnectionState.Disconnected
        overlayReady.value = false
        retryIfNeeded()
    }

    override fun onStart(owner: LifecycleOwner) {
        hostStarted = true
        syncActivityState()
    }

    override fun onResume(owner: LifecycleOwner) {
        hostResumed = true
        syncActivityState()
    }

    override fun onPause(owner: LifecycleOwner) {
        hostResumed = false
        syncActivityState()
    }

    override fun onStop(owner: LifecycleOwner) {
        hostStarted = false
        syncActivityState()
    }

    /**
     * While not attached, the flags are only stored and are sent on the next attach.
     */
    private fun syncActivityState() {
        val overlay = overlay() ?: return
        runCatching { overlay.setActivityState(hostState) }.onFailure(AppLog::exception)
    }
}
