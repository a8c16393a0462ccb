/*
 * Drives LauncherActivity under Robolectric with real touch events, back presses and home intents,
 * then reads the open panel from SurfaceController.store to check what each one did. start()
 * builds the activity and waits for the store to appear. bind() writes a gesture through the
 * SettingsStore from Koin and, once the activity exists, polls until the view model holds it.
 * swipe() feeds a ten-step drag into the decor view. Settings and apps load on background threads,
 * so waitFor alternates main-looper idling with real sleeps. The static hooks and Koin must be
 * cleared after each test.
 */
package eu.elderex.launcher.ui.launcher.surface

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.test.core.app.ApplicationProvider
import eu.elderex.feed.stub.StubFeedOverlayService
import eu.elderex.launcher.globalactions.LauncherAccessibilityService
import eu.elderex.launcher.platform.LauncherActivity
import eu.elderex.launcher.ui.launcher.apps.AppUsage
import eu.elderex.launcher.ui.launcher.apps.ncskAppFromKey
import eu.elderex.launcher.ui.settings.GestureAction
import eu.elderex.launcher.ui.launcher.GestureSlot
import eu.elderex.launcher.ui.settings.SettingsStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/** The home surface driven as a user would: swipes on the launcher window, back, the home key. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SurfaceRefusingStatusBar::class])
class SurfaceHomeTest {
    /**
     * Set only by start(), so tearDown and bind check isInitialized first; the feed test binds
     * before any activity exists.
     */
    private lateinit var controller: ActivityController<LauncherActivity>

    @Before
    fun frames() {
        // Frames 16 ms apart, as on a device; the launch spinner animates on every frame.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    }

    @After
    fun tearDown() {
        // Compose's main dispatcher outlives the test: it must not be left with a frame pending.
        if (::controller.isInitialized) controller.pause().stop().destroy()
        // Runs the callbacks posted by pause, stop and destroy before the static hooks and Koin
        // are torn down beneath them.
        settle()
        // These statics outlive the activity; a stale store would let the next test's start() pass
        // its wait on the old store at once.
        LauncherAccessibilityService.connected = null
        SurfaceController.store = null
        // Koin's global context is per process and cannot be started twice, so it is stopped for
        // the next test's application to start it again.
        stopKoin()
    }

    /**
     * Used both to launch the activity and, through newIntent, to stand for a home key press while
     * the launcher is already in front.
     */
    private fun homeIntent() = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)

    /**
     * Advances only the main looper's clock, running every task due within millis (1.5 s by
     * default); background threads need real time as well, which waitFor provides.
     */
    private fun settle(millis: Long = 1500) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Settings and apps load on background threads: lets real time pass too until [done]. */
    private fun waitFor(done: () -> Boolean) {
        // Wall-clock deadline, because the loaders run on real threads that looper idling does not
        // advance.
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            // Each round gives 50 ms of looper time, checks, then sleeps 10 ms of real time.
            settle(50)
            if (done()) return
            Thread.sleep(10)
        }
        val a = controller.get()
        // The message carries the gesture and chrome state, to show what had loaded by the time
        // the wait ran out.
        error("timed out ${a.viewModel.gestures.value} ${a.viewModel.chrome.value}")
    }

    /** Binds [action] to [slot] in the settings, as the gesture settings screen does. */
    private fun bind(slot: GestureSlot, action: GestureAction) {
        // update is awaited inside runBlocking, so the write has finished before the wait below
        // begins.
        runBlocking {
            GlobalContext.get().get<SettingsStore>().update {
                when (slot) {
                    GestureSlot.Up -> it.copy(swipeUp = action)
                    GestureSlot.Left -> it.copy(swipeLeft = action)
                    GestureSlot.Right -> it.copy(swipeRight = action)
                    GestureSlot.Home -> it.copy(homeButton = action)
                    else -> error("unused here")
                }
            }
        }
        // gestures.value stays null until the settings load, so the check fails until the new
        // action is really in place.
        if (::controller.isInitialized) waitFor { controller.get().viewModel.gestures.value?.action(slot) == action }
    }

    private fun start(): LauncherActivity {
        // setup() takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(LauncherActivity::class.java, homeIntent()).setup()
        // The store is published asynchronously once the surface is built.
        waitFor { SurfaceController.store != null }
        settle()
        return controller.get()
    }

    /**
     * Read again on every access, so each assertion sees the current panel.
     */
    private val panel get() = SurfaceController.store!!.state.panel

    /** A finger drag from the middle of the window by (dx, dy), lifted at the end. */
    private fun swipe(dx: Float, dy: Float) {
        val view = controller.get().window.decorView
        // The drag starts at the window's centre, so ±200 px moves begin away from the edges.
        val x0 = view.width / 2f
        val y0 = view.height / 2f
        // One down time is shared by every event of the gesture, while each event gets its own
        // event time.
        val downAt = SystemClock.uptimeMillis()
        fun send(action: Int, x: Float, y: Float) {
            val event = MotionEvent.obtain(downAt, SystemClock.uptimeMillis(), action, x, y, 0)
            view.dispatchTouchEvent(event)
            event.recycle()
        }
        send(MotionEvent.ACTION_DOWN, x0, y0)
        // Ten equal steps: for dx = 200 the moves land at x0+20, x0+40, … x0+200, with 16 ms of
        // looper time before each, like frames on a device.
        for (i in 1..10) {
            settle(16)
            send(MotionEvent.ACTION_MOVE, x0 + dx * i / 10, y0 + dy * i / 10)
        }
        // The lift comes at the end point; the final settle lets the panel transition finish
        // before the caller asserts.
        send(MotionEvent.ACTION_UP, x0 + dx, y0 + dy)
        settle()
    }

    @Test
    fun swipeDownOpensSearchAndBackClosesIt() {
        val activity = start()
        swipe(0f, 200f)
        assertEquals(Panel.Spotlight, panel)

        // Goes through the same dispatcher the system back gesture uses.
        activity.onBackPressedDispatcher.onBackPressed()
        settle()
        assertEquals(Panel.Home, panel)
    }

    @Test
    fun swipeBoundToLaunchOpensTheLaunchPanelAndStartsTheApp() {
        // Animations off (developer option), so the launch card's endless spinner does not keep
        // the host's frame loop busy.
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        android.provider.Settings.Global.putFloat(context.contentResolver, android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        start()
        val key = "app://com.example.maps:com.example.maps.MainActivity"
        bind(GestureSlot.Up, GestureAction.Launch(key))
        swipe(0f, -200f)

        val app = ncskAppFromKey(key)!!
        // Checked right after the swipe, while the launch card is still showing.
        assertEquals(Panel.Launching(app), panel)
        // The card shows briefly, then the app is started and its launch recorded.
        waitFor { AppUsage.ranked(context, listOf(app), 1) == listOf(app) }
    }

    @Test
    fun swipesBoundToSystemActionsReachTheAccessibilityService() {
        start()
        // Under Robolectric nothing binds the service, so its protected onServiceConnected is
        // invoked by reflection to connect it.
        val service = Robolectric.buildService(LauncherAccessibilityService::class.java).create().get()
        LauncherAccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
            .apply { isAccessible = true }.invoke(service)
        // Each gesture action is paired with the global action id it must produce. The class's
        // status bar shadow refuses to expand, so Notifications and QuickSettings also end up at
        // the service.
        val expected = listOf(
            GestureAction.Notifications to AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS,
            GestureAction.QuickSettings to AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS,
            GestureAction.Recents to AccessibilityService.GLOBAL_ACTION_RECENTS,
            GestureAction.PowerMenu to AccessibilityService.GLOBAL_ACTION_POWER_DIALOG,
            GestureAction.ScreenLock to AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN,
        )
        // Each action is bound to a left swipe in turn; a system action opens no panel, so the
        // surface stays at Home.
        for ((action, _) in expected) {
            bind(GestureSlot.Left, action)
            swipe(-120f, 0f)
            assertEquals(Panel.Home, panel)
        }
        // One performed action per swipe, in binding order.
        assertEquals(expected.map { it.second }, shadowOf(service).globalActionsPerformed)
    }

    @Test
    fun homeKeyBringsAnOpenPanelBackHome() {
        start()
        swipe(0f, 200f)
        assertEquals(Panel.Spotlight, panel)

        // Delivered through onNewIntent, as when home is pressed with the launcher in front.
        controller.newIntent(homeIntent())
        settle()
        assertEquals(Panel.Home, panel)
    }

    @Test
    fun homeKeyOnHomeRunsTheHomeButtonBinding() {
        start()
        // With no panel open, the home key runs its own binding, here Search, which opens
        // Spotlight.
        bind(GestureSlot.Home, GestureAction.Search)
        controller.newIntent(homeIntent())
        settle()
        assertEquals(Panel.Spotlight, panel)
    }

    @Test
    fun swipeBoundToFeedOpensTheFeedAndFollowsItsScroll() {
        // Installed before bind and start; bind then skips its wait, and the activity reads the
        // binding as it loads.
        val overlay = StubFeedOverlayService.install(ApplicationProvider.getApplicationContext())
        bind(GestureSlot.Right, GestureAction.Feed())
        start()
        swipe(150f, 0f)
        assertEquals(Panel.Feed(null), panel)
        assertTrue(overlay.hasContent())
        // 1f is the feed fully open after the swipe.
        assertEquals(1f, overlay.progress)

        // The user drags the feed back part way: the panel follows, then closes when it is let go.
        overlay.userScroll(0.4f)
        settle(100)
        // Mid-drag, the store's progress follows the overlay's scroll value exactly.
        assertEquals(0.4f, SurfaceController.store!!.state.progress)
        overlay.userScroll(0f)
        settle()
        // Scrolling back to 0 and settling lets the panel close back to Home.
        assertEquals(Panel.Home, panel)
    }
}

/** A status bar that will not be pulled down by this app, so GlobalActions takes its fallback. */
@Implements(className = "android.app.StatusBarManager", isInAndroidSdk = false)
class SurfaceRefusingStatusBar {
    @Implementation
    protected fun expandNotificationsPanel(): Unit = throw SecurityException("EXPAND_STATUS_BAR")

    @Implementation
    protected fun expandSettingsPanel(): Unit = throw SecurityException("EXPAND_STATUS_BAR")
}
