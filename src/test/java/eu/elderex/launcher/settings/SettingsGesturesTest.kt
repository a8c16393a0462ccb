package eu.elderex.launcher.settings

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings as SystemSettings
import android.view.MotionEvent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import eu.elderex.launcher.R
import eu.elderex.launcher.platform.LauncherActivity
import eu.elderex.launcher.ui.launcher.apps.AppsTestKit
import eu.elderex.launcher.ui.settings.GestureAction
import eu.elderex.launcher.ui.settings.SettingsScreens
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The gestures page, and the launcher following what it stores. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SettingsGesturesTest {
    @Before
    fun setUp() {
        AppsTestKit.fresh()
        AppsTestKit.installApp("Maps", "com.example.maps")
    }

    @After
    fun tearDown() {
        stopKoin()
    }

    private fun settle(millis: Long = 1500) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Drags a finger up the middle of [activity]'s window. */
    private fun swipeUp(activity: LauncherActivity) {
        val view = activity.window.decorView
        val x = view.width / 2f
        val y0 = view.height / 2f
        val downAt = SystemClock.uptimeMillis()
        fun send(action: Int, y: Float) =
            MotionEvent.obtain(downAt, SystemClock.uptimeMillis(), action, x, y, 0).also { view.dispatchTouchEvent(it); it.recycle() }
        send(MotionEvent.ACTION_DOWN, y0)
        for (i in 1..10) { settle(16); send(MotionEvent.ACTION_MOVE, y0 - 20f * i) }
        send(MotionEvent.ACTION_UP, y0 - 200f)
        settle()
    }

    @Test
    fun aSwipeReassignedToAnAppLaunchesIt() {
        SettingsScreens.run {
            open(R.string.settings_page_gestures)
            tap(text(R.string.preference_gesture_swipe_up))
            tap(text(R.string.gesture_action_launch_select_app))
            // Robolectric's legacy graphics label apps by package name: the picker shows the label the registry has.
            val maps = AppsTestKit.entry("com.example.maps")
            tap(maps.displayLabel)
            assertEquals(GestureAction.Launch(maps.key), settings.swipeUp)
            // The tile now names the app.
            show(maps.displayLabel).assertExists()
        }

        val launcher = Robolectric.buildActivity(LauncherActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().get()
        settle(3000)
        swipeUp(launcher)
        settle(3000)
        val started = generateSequence { shadowOf(launcher.application).nextStartedActivity }.toList()
        assertEquals("com.example.maps", started.last().component?.packageName)
    }

    @Test
    fun aGestureThatNeedsTheAccessibilityServiceAsksForIt() = SettingsScreens.run {
        // Double tap locks the screen by default, which needs the service; it is off here.
        open(R.string.settings_page_gestures)
        tap("Accessibility permission needed")
        val started = shadowOf(ui.activity!!.application).nextStartedActivity
        assertEquals(SystemSettings.ACTION_ACCESSIBILITY_SETTINGS, started.action)

        // With nothing needing it, the request is not shown.
        tap("Two quick taps on canvas")
        tap(text(R.string.gesture_action_notifications))
        assertEquals(GestureAction.Notifications, settings.doubleTap)
        ui.onNodeWithText("Accessibility permission needed").assertDoesNotExist()
    }
}
