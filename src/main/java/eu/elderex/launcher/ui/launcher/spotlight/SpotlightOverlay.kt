package eu.elderex.launcher.ui.launcher.spotlight

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowInsetsAnimationCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import eu.elderex.launcher.R
import eu.elderex.launcher.design.Tokens
import eu.elderex.launcher.design.edgeFade
import eu.elderex.launcher.platform.SharedLauncherActivity
import eu.elderex.launcher.search.SearchFieldActions
import eu.elderex.launcher.search.SearchField
import eu.elderex.launcher.search.SearchFieldMode
import eu.elderex.launcher.search.SearchFieldState
import eu.elderex.launcher.ui.component.GlyphButton
import eu.elderex.launcher.ui.component.Glyph
import eu.elderex.launcher.ui.component.LauncherCard
import eu.elderex.launcher.ui.launcher.apps.AppRegistry
import eu.elderex.launcher.ui.launcher.apps.AppUsage
import eu.elderex.launcher.ui.launcher.apps.visibleInGrid
import eu.elderex.launcher.ui.launcher.search.SearchResults
import eu.elderex.launcher.ui.launcher.search.SearchVM
import eu.elderex.launcher.ui.launcher.surface.SurfaceController
import eu.elderex.launcher.ui.settings.FieldStyle
import eu.elderex.launcher.ui.settings.SettingsStore
import eu.elderex.launcher.ui.theme.transparency
import kotlinx.coroutines.delay
import org.koin.compose.koinInject

/**
 * The spotlight overlay: a search panel that slides in from the top
 * ([progress] 0 = closed -> 1 = open). Owns its own [SearchVM]; shows frequent apps under the
 * field while the query is blank, and a results card for search hits or all apps. Tapping the
 * empty area around the panel calls [onDismiss].
 */
@Composable
fun SpotlightOverlay(
    /** 0 = closed -> 1 = fully open. */
    progress: Float,
    onDismiss: () -> Unit,
    /** Called with whether drag-to-dismiss should be enabled (false while all apps are shown). */
    onDragDismissChanged: (Boolean) -> Unit = {},
) {
    val vm: SearchVM = viewModel()
    val query by vm.searchQuery
    val allAppsExpanded by vm.allAppsExpanded
    // Tell the caller whether drag-to-dismiss should stay enabled (not while all apps show).
    LaunchedEffect(allAppsExpanded) { onDragDismissChanged(!allAppsExpanded) }
    // Hold on to the lazy-list state here so the edge-dim wrapper knows which way the
    // search results can still scroll.
    val searchListState = rememberLazyListState()
    val focusRequester = remember { FocusRequester() }
    val focus = LocalFocusManager.current
    // Any hit in any of the eight result lists counts, actions included.
    val hasResults = vm.appResults.isNotEmpty() || vm.contactResults.isNotEmpty() || vm.calendarResults.isNotEmpty() ||
        vm.websiteResults.isNotEmpty() || vm.wikipediaResults.isNotEmpty() ||
        vm.calculatorResults.isNotEmpty() || vm.conversionResults.isNotEmpty() || vm.actionResults.isNotEmpty()
    // The results card only shows when there's something rendered under the field: all-apps
    // list or a non-blank query with hits.
    val showResults = allAppsExpanded || (query.isNotBlank() && hasResults)
    val context = LocalContext.current
    // Until the store emits, Enter does not launch anything.
    val launchOnEnter by vm.launchOnEnter.collectAsState(initial = false)
    // Until the store emits, the frequent-apps row is allowed.
    val quickApps by vm.quickApps.collectAsState(initial = true)
    // remember keeps one flow instance. Otherwise collectAsState would resubscribe on every
    // recomposition.
    val apps by remember { AppRegistry.source().apps }.collectAsState()
    val usageRev by AppUsage.revision.collectAsState()
    // Auto-focus the field once the panel has finished opening (progress at full), and only
    // when the user enabled showing the keyboard for search in the settings.
    val store = koinInject<SettingsStore>()
    // Remembered for the same reason as the app list. Until the store emits, the keyboard is
    // treated as off.
    val showKeyboard by remember { store.observe { it.searchShowKeyboard } }
        .collectAsState(initial = false)
    val canvasStyle by remember { store.observe { it.canvasStyle } }.collectAsState(initial = "topography")
    // Only an exact 1f counts as open. The focus effects do not fire partway through the slide.
    val panelOpen = progress >= 1f
    LaunchedEffect(panelOpen, showKeyboard) {
        if (!panelOpen || !showKeyboard) return@LaunchedEffect
        // requestFocus throws if the requester is not yet attached to the field, so failures are
        // swallowed. If the panel closes or the setting flips during the 80 ms wait, the effect
        // restarts and the pending request is cancelled.
        delay(80)
        runCatching { focusRequester.requestFocus() }
    }
    // Leave all-apps mode whenever the panel is not (nearly) fully open.
    LaunchedEffect(progress) {
        // Values from 0.995 up still count as open. A small pull back from full collapses all-apps
        // mode.
        if (progress < 0.995f && vm.allAppsExpanded.value) vm.allAppsExpanded.value = false
    }
    // Start with an empty query and all-apps collapsed each time the overlay enters composition.
    LaunchedEffect(Unit) {
        vm.search("")
        vm.allAppsExpanded.value = false
    }
    // Resets the query and all-apps mode when the overlay leaves composition or a different view
    // model arrives.
    DisposableEffect(vm) { SearchDisposer(vm) }
    // Clear any leftover focus once the panel has settled fully open.
    LaunchedEffect(panelOpen) { if (panelOpen) focus.clearFocus() }
    // The view model, the reset and focus effects and the flows above stay composed while closed.
    // The dismiss area, the panel and the insets callback leave composition at 0.
    if (progress <= 0f) return   // fully closed -> composed away
    // No scrim: only a tap on the empty area outside the panel dismisses.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Tap the empty area around the search card to dismiss.
        val dismissInteraction = remember { MutableInteractionSource() }
        // This layer is declared before the panel, so the panel is drawn above it and receives
        // taps first.
        Box(
            Modifier
                .matchParentSize()
                .clickable(interactionSource = dismissInteraction, indication = null) {
                    // Focus and the keyboard are dropped and the query and all-apps mode are reset
                    // before the caller is told to dismiss.
                    focus.clearFocus()
                    (context as? SharedLauncherActivity)?.hideIme()
                    vm.search("")
                    vm.allAppsExpanded.value = false
                    onDismiss()
                },
        )
        // Collapsed, the panel sits about mid-screen (at least 72.dp from the top); with a
        // query or all apps shown it moves up to 72.dp.
        val collapsedPanelTop = ((maxHeight - 116.dp) / 2f).coerceAtLeast(72.dp)
        val panelTop by androidx.compose.animation.core.animateDpAsState(
            if (query.isBlank() && !allAppsExpanded) collapsedPanelTop else 72.dp,
            androidx.compose.animation.core.spring(
                dampingRatio = 0.88f,
                stiffness = 620f,
            ),
            label = "spotlight-panel-top",
        )
        // Track the IME bottom inset with a WindowInsetsAnimationCallback so the panel follows
        // the keyboard while it moves.
        val panelDensity = LocalDensity.current
        // Prefer the host Activity's decor view; fall back to LocalView.
        val activityDecor = (context as? android.app.Activity)?.window?.decorView
            ?: androidx.compose.ui.platform.LocalView.current
        // Both insets are read in pixels and converted to dp further down.
        val navBottomPx = androidx.compose.foundation.layout.WindowInsets.navigationBars.getBottom(panelDensity)
        val rawImeBottomPx = androidx.compose.foundation.layout.WindowInsets.ime.getBottom(panelDensity)
        // This is seeded from the Compose IME inset and re-synced whenever that value changes.
        // Between changes, the animation callback overwrites it on every frame.
        var passiveImeBottomPx by remember { mutableStateOf(rawImeBottomPx) }
        androidx.compose.runtime.LaunchedEffect(rawImeBottomPx) {
            passiveImeBottomPx = rawImeBottomPx
        }
        androidx.compose.runtime.DisposableEffect(activityDecor) {
            // CONTINUE_ON_SUBTREE passes the inset animation on to child views as well. onProgress
            // returns the insets unchanged, so nothing is consumed here.
            val callback = object : WindowInsetsAnimationCompat.Callback(
                WindowInsetsAnimationCompat.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE,
            ) {
                override fun onProgress(
                    insets: WindowInsetsCompat,
                    runningAnimations: MutableList<WindowInsetsAnimationCompat>,
                ): WindowInsetsCompat {
                    passiveImeBottomPx = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
                    return insets
                }
            }
            androidx.core.view.ViewCompat.setWindowInsetsAnimationCallback(activityDecor, callback)
            onDispose {
                // This removes the callback when the overlay closes or the decor view changes, so
                // the old view stops writing into this state.
                androidx.core.view.ViewCompat.setWindowInsetsAnimationCallback(activityDecor, null)
            }
        }
        // Taking the larger of the two keeps the panel clear of the navigation bar when the
        // keyboard is hidden. With a 48 px bar, a closed keyboard (0 px) gives 48 px, and a 900 px
        // keyboard gives 900 px.
        val imeBottomPx = maxOf(passiveImeBottomPx, navBottomPx)
        val imeBottomDp = with(panelDensity) { imeBottomPx.toDp() }
        val navBottomDp = with(panelDensity) { navBottomPx.toDp() }
        // Animate the bottom inset toward the current keyboard height.
        val latestBottomDp = androidx.compose.runtime.rememberUpdatedState(imeBottomDp)
        // The Animatable starts at the first computed inset, so the panel does not animate up from
        // zero on first show.
        val animatedInsetDp = androidx.compose.runtime.remember {
            Animatable(imeBottomDp, Dp.VectorConverter)
        }
        // Both effects drive the same Animatable. A newer animateTo cancels one that is still
        // running, so the most recent target wins.
        androidx.compose.runtime.LaunchedEffect(imeBottomDp) {
            animatedInsetDp.animateTo(imeBottomDp)
        }
        // When the keyboard starts hiding, run our own close of the inset down to the
        // navigation bar height.
        val hideStartedAt = SurfaceController.imeHidingAt
        androidx.compose.runtime.LaunchedEffect(hideStartedAt) {
            // The value is read through rememberUpdatedState, so this check sees the current inset
            // when the hide signal arrives. If the target is already at or below the navigation
            // bar height, the closing animation is skipped.
            if (latestBottomDp.value <= navBottomDp) return@LaunchedEffect
            animatedInsetDp.animateTo(navBottomDp)
        }
        // The animated keyboard inset is added before the fixed 24.dp bottom margin. The two
        // bottom paddings add together.
        androidx.compose.foundation.layout.Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = panelTop)
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                // Smoothly grow the panel height as content appears (not in all-apps mode),
                // keeping the top edge fixed.
                .let { base ->
                    if (allAppsExpanded) base
                    else base.animateContentSize(
                        androidx.compose.animation.core.spring(
                            dampingRatio = 0.88f,
                            stiffness = 300f,
                        ),
                        Alignment.TopCenter,
                    )
                }
                // Keep the panel above the keyboard.
                .padding(bottom = animatedInsetDp.value)
                .padding(start = 16.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Consume taps on the panel so they don't fall through to the dismiss area.
            val panelTapConsumer = remember { MutableInteractionSource() }
            // The empty click handler consumes taps on the panel, so they never reach the dismiss
            // layer underneath.
            androidx.compose.foundation.layout.Column(
                Modifier
                    .fillMaxWidth()
                    .clickable(interactionSource = panelTapConsumer, indication = null) {},
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Top of the panel: field, then whichever content is relevant:
                //   - query blank + not all-apps -> the frequent-apps row (if enabled).
                //   - query with hits or all-apps mode -> the results card.
                SearchField(
                    SearchFieldState(
                        query = query,
                        mode = SearchFieldMode.Open,
                        style = FieldStyle.Solid,
                        shadow = if (allAppsExpanded) 0f else 1f,
                    ),
                    onQueryChange = { vm.search(it) },
                    modifier = Modifier.fillMaxWidth(),
                    requester = focusRequester,
                    // In launch-on-enter mode, open the best single hit directly.
                    onSearch = if (launchOnEnter) ({
                        // Hides the keyboard after the best match or action has been launched.
                        vm.launchBestMatchOrAction(context)
                        (context as? SharedLauncherActivity)?.hideIme()
                    }) else null,
                    trailing = {
                        // The chevron toggles all-apps mode.
                        GlyphButton(
                            onClick = { vm.allAppsExpanded.value = !allAppsExpanded },
                        ) {
                            // Chevron turns 0 -> 180 with a slightly bouncy spring.
                            val rotate by androidx.compose.animation.core.animateFloatAsState(
                                targetValue = if (allAppsExpanded) 180f else 0f,
                                animationSpec = androidx.compose.animation.core.spring(
                                    dampingRatio = 0.6f,
                                    stiffness = 520f,
                                ),
                                label = "apps-arrow-turn",
                            )
                            androidx.compose.foundation.layout.Box(
                                Modifier.graphicsLayer { rotationZ = rotate },
                            ) {
                                Glyph(
                                    drawable = R.drawable.keyboard_arrow_down_24px,
                                    contentDescription = if (allAppsExpanded) "Hide all apps" else "Show all apps",
                                    tint = Tokens.colors.dimFg,
                                )
                            }
                        }
                        SearchFieldActions(query = query, onClear = { vm.search("") })
                    },
                )

                // The FREQUENT APPS row, visible only while the query is blank, we're not in
                // all-apps mode and quick apps are enabled. Drawn as a slim row under the field.
                if (query.isBlank() && !allAppsExpanded && quickApps) {
                    // Most-used app sits at the right edge, next to the field.
                    val frequent = remember(apps, quickApps, usageRev) {
                        // Takes the top 6 ranked visible apps and reverses them, so [A, B, C]
                        // becomes [C, B, A] with A at the right edge. The list is recomputed when
                        // the apps, the setting or the usage revision changes.
                        AppUsage.ranked(context, apps.visibleInGrid(), 6).reversed()
                    }
                    // With no ranked apps, neither the spacer nor the row is drawn.
                    if (frequent.isNotEmpty()) {
                        androidx.compose.foundation.layout.Spacer(Modifier.height(10.dp))
                        eu.elderex.launcher.ui.launcher.search.FrequentAppsRow(
                            entries = frequent,
                            onAction = {
                                focus.clearFocus()
                                val launcherActivity = context as? SharedLauncherActivity
                                launcherActivity?.hideIme()
                                launcherActivity?.onAppLaunched()
                            },
                            modifier = Modifier.padding(horizontal = 4.dp),
                        )
                    }
                }

                // A blank query shows no card unless all-apps mode is on, even if stale hits
                // remain.
                if (showResults) {
                    // Same 10.dp gap under the field as the FREQUENT APPS row.
                    androidx.compose.foundation.layout.Spacer(Modifier.height(10.dp))
                    // Results fade in once as the card first appears.
                    val pop = androidx.compose.runtime.remember { androidx.compose.animation.core.Animatable(0f) }
                    // pop is remembered inside the showResults branch. When the card disappears it
                    // is dropped, so the next appearance fades in again from 0.
                    androidx.compose.runtime.LaunchedEffect(Unit) {
                        pop.animateTo(
                            1f,
                            androidx.compose.animation.core.tween(
                                durationMillis = 180,
                                easing = androidx.compose.animation.core.FastOutSlowInEasing,
                            ),
                        )
                    }
                    // All-apps mode takes the remaining height (without forcing a fill);
                    // search mode wraps its result list.
                    val selfHeightModifier = if (allAppsExpanded) Modifier.weight(1f, fill = false)
                        else Modifier
                    androidx.compose.foundation.layout.Box(
                        Modifier
                            .fillMaxWidth()
                            .then(selfHeightModifier)
                            .graphicsLayer {
                                // pop is read inside the layer block, so the fade only updates the
                                // layer and does not recompose the card.
                                alpha = pop.value
                            },
                        contentAlignment = Alignment.TopStart,
                    ) {
                    LauncherCard(
                        modifier = Modifier.fillMaxWidth().then(
                            if (allAppsExpanded) Modifier
                            else overlayLift(Modifier, MaterialTheme.shapes.large)
                        ),
                        shape = MaterialTheme.shapes.large,
                        shadowStrength = 0f,
                        panelAlpha = if (allAppsExpanded) 1f else MaterialTheme.transparency.panel,
                    ) {
                        // The trailing lambda runs after a result launches. It clears focus, hides
                        // the keyboard and reports the launch, the same as the frequent-apps row.
                        SearchResults(
                            Modifier
                                .fillMaxWidth()
                                // Fade the top/bottom edges where the list can still scroll.
                                .then(Modifier.edgeFade(
                                    searchListState.canScrollBackward,
                                    searchListState.canScrollForward)),
                            contentPadding = PaddingValues(start = 4.dp, top = 10.dp, end = 4.dp, bottom = 16.dp),
                            listState = searchListState,
                            grid = allAppsExpanded,
                        ) {
                            focus.clearFocus()
                            val launcherActivity = context as? SharedLauncherActivity
                            launcherActivity?.hideIme()
                            launcherActivity?.onAppLaunched()
                        }
                    }
                    }
                }
            }
        }
    }
}

/**
 * Layered shadow giving the results card a subtle "float" over the wallpaper. Two `dropShadow`
 * layers are stacked:
 *   1. a big soft shadow = overall height above the desktop,
 *   2. a tight shadow = the contact edge.
 * Strength and color key off the Material scheme's background luminance.
 *
 * @param modifier the modifier the shadows are added to.
 * @param shape the card's shape so the shadow follows its corners.
 */
@Composable
fun overlayLift(modifier: Modifier, shape: Shape): Modifier {
    // Backgrounds with luminance below 0.5 count as dark.
    val isDark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    // Plain black in dark mode; a cool dark navy in light mode.
    val shadowColor = if (isDark) Color.Black else Color(0xFF0A162A)
    // The broad shadow is added first and the tight contact shadow second. Both follow the card
    // shape.
    return modifier
        .dropShadow(shape) {
            color = shadowColor
            alpha = if (isDark) 0.45f else 0.10f      // the broad body
            radius = if (isDark) 60.dp.toPx() else 44.dp.toPx()
            offset = Offset(0f, if (isDark) 20.dp.toPx() else 12.dp.toPx())
        }
        .dropShadow(shape) {
            color = shadowColor
            alpha = if (isDark) 0.30f else 0.05f      // a tight contact edge
            radius = if (isDark) 14.dp.toPx() else 10.dp.toPx()
            offset = Offset(0f, if (isDark) 4.dp.toPx() else 2.dp.toPx())
        }
}
