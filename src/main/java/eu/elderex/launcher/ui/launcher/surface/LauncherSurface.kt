/*
 * Builds the launcher's root screen: a full-size box that turns swipes, taps and the home button
 * into panel changes or system actions, then draws the background, the home content and whichever
 * panel is open. All navigation state lives in one remembered SurfaceStore, which is also
 * published to SurfaceController so code outside this composition can reach it. Feed connections
 * are created per discovered provider, kept in a map across recompositions and released when they
 * are no longer needed. On Android 13 and later a back callback is registered while any panel
 * other than Home is open. Each gesture resolves to a SurfaceAction, and perform applies it.
 */
package eu.elderex.launcher.ui.launcher.surface

import android.os.Build
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import androidx.activity.compose.LocalActivity
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import eu.elderex.launcher.design.Haptics
import eu.elderex.launcher.feed.FeedConnection
import eu.elderex.launcher.feed.FeedService
import eu.elderex.launcher.feed.discoverFeedProviders
import eu.elderex.launcher.globalactions.GlobalActions
import eu.elderex.launcher.platform.SharedLauncherActivity.LauncherActivityMode
import eu.elderex.launcher.ui.launcher.GestureMap
import eu.elderex.launcher.ui.launcher.GestureSlot
import eu.elderex.launcher.ui.launcher.apps.AppEntry
import eu.elderex.launcher.ui.launcher.apps.AppRegistry
import eu.elderex.launcher.ui.launcher.apps.ncskAppFromKey
import eu.elderex.launcher.ui.launcher.spotlight.SpotlightOverlay
import eu.elderex.launcher.ui.settings.GestureAction
import eu.elderex.launcher.ui.settings.SettingsStore
import kotlinx.coroutines.flow.first
import org.koin.compose.koinInject
import java.lang.ref.WeakReference

/**
 * The store, feed connections and back-press timing are remembered once per composition; the
 * starting panel is Spotlight in Assistant mode and Home otherwise.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LauncherSurface(
    mode: LauncherActivityMode,
    gestureMap: GestureMap,
    brandCanvas: Boolean,
    bgCanvas: Boolean,
    widgetPanels: Boolean = true,
    isGesturing: Boolean = false,
    snapToTop: Boolean = false,
) {
    // Remembered without a key, so a later change of mode does not reset the open panel.
    val store = remember { SurfaceStore(if (mode == LauncherActivityMode.Assistant) Panel.Spotlight else Panel.Home) }
    val context = LocalContext.current
    val activity = LocalActivity.current
    val actions: GlobalActions = koinInject()
    val settingsStore: SettingsStore = koinInject()
    // Reads only the first settings emission, so haptics are set once per composition and later
    // toggles are not picked up here.
    LaunchedEffect(Unit) {
        Haptics.enabled = settingsStore.data.first().haptics
        Haptics.attach(context)
    }

    // Keyed on gestureMap, so bindings are rebuilt only when the mapping object changes.
    val bindings = remember(gestureMap) {
        GestureBindings(
            swipeUp = gestureMap.action(GestureSlot.Up),
            swipeDown = gestureMap.action(GestureSlot.Down),
            swipeLeft = gestureMap.action(GestureSlot.Left),
            swipeRight = gestureMap.action(GestureSlot.Right),
            doubleTap = gestureMap.action(GestureSlot.DoubleTap),
            longPress = gestureMap.action(GestureSlot.LongPress),
            homeButton = gestureMap.action(GestureSlot.Home),
        )
    }
    // Apps bound to gesture slots, in slot order; appFor searches this list first.
    val apps = remember(gestureMap) {
        GestureSlot.entries.mapNotNull { gestureMap.app(it) }
    }

    // Reassigned after every successful composition so the home-button handler always uses the
    // current bindings and apps.
    SideEffect { store.homeButton = { perform(store, actions, apps, bindings.homeButton.toSurfaceAction()) } }

    // Publishes the store and a weak reference to the activity; on dispose the store is cleared
    // only if it is still this one, so a newer surface that registered since is left alone.
    DisposableEffect(store) {
        SurfaceController.store = store
        SurfaceController.activity = activity?.let(::WeakReference)
        onDispose { if (SurfaceController.store === store) SurfaceController.store = null }
    }

    // Runs whenever the bindings change; if the check reports a problem, swipe-down is rewritten
    // to Search in the stored settings.
    LaunchedEffect(bindings) {
        if (SearchBinding.needsRepair(bindings)) {
            settingsStore.edit { s -> s.copy(swipeDown = GestureAction.Search) }
        }
    }

    val navPadding = WindowInsets.systemBars
        .union(WindowInsets.displayCutout)
        .asPaddingValues()
    // Keeps the first non-zero top inset so the layout does not jump when insets are briefly reported as zero.
    val stableTopPadding = remember { mutableStateOf(navPadding) }
    // Example: the first frame reports a top inset of 0 dp and a later one reports 24 dp, so 24 dp
    // is stored; once it is non-zero it is never replaced.
    if (stableTopPadding.value.calculateTopPadding() == 0.dp && navPadding.calculateTopPadding() > 0.dp) {
        stableTopPadding.value = navPadding
    }
    val topPadding = stableTopPadding.value

    val imeVisible = WindowInsets.isImeVisible
    // Published after each composition so code outside it can read whether the keyboard is
    // showing.
    SideEffect { SurfaceController.imeVisible = imeVisible }

    val feedService: FeedService = koinInject()
    val feedActivity = LocalActivity.current as? AppCompatActivity
    // Provider name to live connection; the map is snapshot state, so panels reading it recompose
    // when connections are added.
    val feedConnections = remember { mutableStateMapOf<String, FeedConnection>() }
    // Recomputed only when the activity changes; empty when the activity is missing or is not an
    // AppCompatActivity.
    val discovered = remember(feedActivity) {
        feedActivity?.let(::discoverFeedProviders).orEmpty()
    }
    val defaultFeedProvider = discovered.firstOrNull()
    LaunchedEffect(feedActivity, discovered) {
        if (feedActivity == null) return@LaunchedEffect
        // A set, so a provider that is both the default and discovered gets one connection.
        val required = buildSet {
            defaultFeedProvider?.let(::add)
            addAll(discovered)
        }
        // Drops and releases connections whose provider is no longer required before new ones are
        // created.
        feedConnections.keys.filter { it !in required }.forEach { key ->
            feedConnections.remove(key)?.release()
        }
        // Blank provider names are skipped, and an existing connection is kept rather than
        // recreated.
        required.forEach { provider ->
            if (provider.isNotBlank() && provider !in feedConnections) {
                feedConnections[provider] = feedService.createFeedInstance(feedActivity, provider)
            }
        }
    }
    // Releases every connection and empties the map when the activity changes or the surface
    // leaves the composition.
    DisposableEffect(feedActivity) {
        onDispose {
            feedConnections.values.forEach(FeedConnection::release)
            feedConnections.clear()
        }
    }

    // previewFor resolves the panel a gesture would open without opening it, and onAction carries
    // out the gesture.
    val gestures = Modifier.fillMaxSize().surfaceGestures(
        store = store,
        bindings = bindings,
        previewFor = { action -> panelFor(apps, action) },
        onAction = { action -> perform(store, actions, apps, action) },
    )

    Box(modifier = gestures, contentAlignment = Alignment.TopStart) {
        // The animated background moves while a gesture is in progress or any panel other than
        // Home is open.
        if (brandCanvas) {
            if (bgCanvas) {
                NcskBg(
                    modifier = Modifier.fillMaxSize(),
                    moving = store.state.gestureActive || store.state.panel != Panel.Home,
                    padding = if (isGesturing) 20.dp else 0.dp,
                )
            } else {
                Background(modifier = Modifier.fillMaxSize())
            }
        }
        val snapshot = store.state
        SurfaceHost(
            store = store,
            swipe = snapshot.direction,
            content = {
                Home(
                    gestures = it.pointerInput(bindings) {
                        // Double tap and long press are detected only on the home content, and
                        // detection restarts when the bindings change.
                        detectTapGestures(
                            onDoubleTap = { perform(store, actions, apps, bindings.doubleTap.toSurfaceAction()) },
                            onLongPress = { perform(store, actions, apps, bindings.longPress.toSurfaceAction()) },
                        )
                    },
                    padding = topPadding,
                    widgetPanels = widgetPanels,
                    snapToTop = snapToTop,
                )
            },
            panelContent = { panel, host ->
                PanelContent(
                    panel,
                    host,
                    feedConnections,
                    defaultFeedProvider,
                    discovered,
                    { action -> perform(store, actions, apps, action) },
                )
            },
        )
    }

    // Back-press timing that lets a second quick press in the feed behave differently from the
    // first.
    var lastBackTime by remember { mutableStateOf(0L) }
    var backPending by remember { mutableStateOf(false) }
    // The dispatcher API exists only from Android 13, so older versions get no callback from this
    // code.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        val currentActivity = LocalActivity.current
        val panel = store.state.panel
        // Keyed on the panel, so the callback is re-registered on every panel change, and none is
        // registered while Home is showing.
        DisposableEffect(panel) {
            if (store.state.panel == Panel.Home) return@DisposableEffect onDispose {}
            val callback = OnBackInvokedCallback {
                when (val current = store.state.panel) {
                    is Panel.Feed -> {
                        // Same provider order as PanelContent.
                        val connection = (current.provider ?: defaultFeedProvider)
                            ?.let(feedConnections::get)
                        val now = System.currentTimeMillis()
                        // A second back press within 800 ms sends the feed to its start page.
                        if (backPending && now - lastBackTime < 800) {
                            lastBackTime = 0
                            backPending = false
                            connection?.goHome()
                        } else if (connection?.goBack() == true) {
                            lastBackTime = now
                            backPending = true
                        } else {
                            lastBackTime = 0
                            backPending = false
                            SurfaceController.handleBack()
                        }
                    }
                    else -> SurfaceController.handleBack()
                }
            }
            val dispatcher = currentActivity?.onBackInvokedDispatcher
            // On Android 14 and later the overlay priority is used; earlier versions use the
            // default priority.
            dispatcher?.registerOnBackInvokedCallback(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                    OnBackInvokedDispatcher.PRIORITY_OVERLAY
                else OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                callback,
            )
            onDispose { dispatcher?.unregisterOnBackInvokedCallback(callback) }
        }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Closes the open panel when the activity pauses, except Feed and Launching, which stay open
    // across leaving the app.
    DisposableEffect(lifecycleOwner, store) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE &&
                store.state.panel !is Panel.Feed &&
                store.state.panel !is Panel.Launching
            ) {
                store.close()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
}

/**
 * Returns null for a null key; otherwise it checks the gesture apps, then the registry's current
 * list, then ncskAppFromKey.
 */
private fun appFor(apps: List<AppEntry>, key: String?): AppEntry? =
    key?.let { target -> apps.firstOrNull { it.key == target } ?: AppRegistry.source().apps.value.firstOrNull { it.key == target } ?: ncskAppFromKey(target) }

/**
 * Only Open and Launch map to a panel; Launch gives null when no app matches its key.
 */
private fun panelFor(apps: List<AppEntry>, action: SurfaceAction): Panel? = when (action) {
    is SurfaceAction.Open -> action.panel
    is SurfaceAction.Launch -> appFor(apps, action.key)?.let(Panel::Launching)
    else -> null
}

/**
 * Open and Launch change the panel only when the target differs from the current one, so repeating
 * a gesture does not reopen the same panel.
 */
private fun perform(store: SurfaceStore, actions: GlobalActions, apps: List<AppEntry>, action: SurfaceAction) {
    when (action) {
        SurfaceAction.None -> Unit
        is SurfaceAction.Open, is SurfaceAction.Launch -> {
            val panel = panelFor(apps, action)
            if (panel != null && store.state.panel != panel) {
                store.open(panel)
            }
        }
        SurfaceAction.Close -> store.close()
        is SurfaceAction.System -> when (action.action) {
            SystemAction.Notifications -> actions.showNotifications()
            SystemAction.QuickSettings -> actions.showQuickSettings()
            SystemAction.Recents -> actions.showRecents()
            SystemAction.PowerMenu -> actions.showPowerMenu()
            SystemAction.ScreenLock -> actions.turnScreenOff()
        }
    }
}

/**
 * The feed provider is chosen as the panel's own provider, then the default, then the first
 * discovered one; the connection is null until the launcher's effect has created it.
 */
@Composable
fun PanelContent(
    panel: Panel,
    host: PanelHost,
    feedConnections: Map<String, FeedConnection>,
    defaultFeedProvider: String?,
    discovered: List<String>,
    onAction: (SurfaceAction) -> Unit,
) {
    when (panel) {
        Panel.Home -> Unit
        is Panel.Feed -> FeedPanel(
            connection = (panel.provider ?: defaultFeedProvider ?: discovered.firstOrNull())
                ?.let(feedConnections::get),
            modifier = Modifier.fillMaxSize(),
            host = host,
        )
        is Panel.Launching -> AppsPanel(panel.app, Modifier.fillMaxSize(), host)
        // Spotlight closes through the same action path as gestures and passes its drag-dismiss
        // setting back to the host.
        Panel.Spotlight -> SpotlightOverlay(host.progress, { onAction(SurfaceAction.Close) }, host::setDragDismiss)
        else -> PlaceholderPanel(panel, host)
    }
}

/**
 * Shows the panel's string form for panels that have no dedicated branch in PanelContent.
 */
@Composable
fun PlaceholderPanel(panel: Panel, host: PanelHost) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(
            text = "Panel not wired yet: $panel",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
