package eu.elderex.launcher.settings

import android.provider.Settings as SystemSettings
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import eu.elderex.launcher.R
import eu.elderex.launcher.ui.launcher.apps.AppsTestKit
import eu.elderex.launcher.ui.settings.GestureAction
import eu.elderex.launcher.ui.settings.SettingsScreens
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The gestures page: reassigning a gesture, and asking for the service some actions need. */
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

    /** The launcher's side, that a Launch binding starts the app, is SurfaceHomeTest's. */
    @Test
    fun aSwipeCanBeReassignedToLaunchAnApp() = SettingsScreens.run {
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
