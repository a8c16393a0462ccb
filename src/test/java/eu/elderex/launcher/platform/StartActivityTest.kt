/*
 * Tests how the launcher's activities react to their start intents. The assistant activity opens
 * straight into search. Home intents and back close an open panel. A home intent carrying the
 * gesture-navigation bundle gets a reply with an icon position through the Messenger it carries.
 * SurfaceController.store is static and is cleared before each test. start() waits until a store
 * is set again, so panel() reads the state of the activity just started.
 */
package eu.elderex.launcher.platform

import android.content.ComponentName
import android.content.Intent
import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Process
import eu.elderex.launcher.ui.launcher.surface.Panel
import eu.elderex.launcher.ui.launcher.surface.SurfaceController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class StartActivityTest {
    /**
     * ACTION_MAIN with CATEGORY_HOME, the intent the system sends to a home activity.
     */
    private val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)

    @Before
    fun forgetOldSurface() {
        freshComposeDispatcher()
        // Cleared so that the store != null condition in start() holds only once the new activity
        // has set its own store.
        SurfaceController.store = null
    }

    @After
    fun tearDown() {
        stopKoin()
    }

    /**
     * Bounding T to SharedLauncherActivity lets one helper start both the launcher and the
     * assistant activity.
     */
    private fun <T : SharedLauncherActivity> start(type: Class<T>, intent: Intent): ActivityController<T> =
        Robolectric.buildActivity(type, intent).setup().also { settle { SurfaceController.store != null } }

    private fun panel() = SurfaceController.store?.state?.panel

    @Test
    fun assistantOpensStraightIntoSearch() {
        start(AssistantActivity::class.java, Intent(Intent.ACTION_ASSIST))
        assertEquals(Panel.Spotlight, panel())
    }

    @Test
    fun homeIntentWhileSearchIsOpenBringsHomeBack() {
        val launcher = start(LauncherActivity::class.java, home)
        SurfaceController.store!!.open(Panel.Spotlight)
        settle()
        assertEquals(Panel.Spotlight, panel())

        // Only a home (or MAIN) intent counts as the home key.
        launcher.newIntent(Intent(Intent.ACTION_VIEW))
        settle()
        assertEquals(Panel.Spotlight, panel())

        // Passes a copy of the template, so later tests still get an unchanged home intent.
        launcher.newIntent(Intent(home))
        settle { panel() == Panel.Home }
        assertEquals(Panel.Home, panel())
    }

    @Test
    fun backClosesAnOpenPanel() {
        val activity = start(LauncherActivity::class.java, home).get()
        SurfaceController.store!!.open(Panel.Spotlight)
        settle()

        // Back goes through the activity's OnBackPressedDispatcher, as a system back would.
        activity.onBackPressedDispatcher.onBackPressed()
        settle { panel() == Panel.Home }
        assertEquals(Panel.Home, panel())
    }

    private val replies = mutableListOf<Bundle>()
    /**
     * The handler runs on the main looper. Message data is copied into a new Bundle because the
     * Message is recycled after handling.
     */
    private val replyTo = Messenger(Handler(Looper.getMainLooper()) { replies += Bundle(it.data); true })

    /**
     * The bundle carries the component, the user, and a Message whose replyTo the launcher
     * answers.
     */
    private fun handshake(withReplyTo: Boolean = true) = Intent(home).putExtra(
        "gesture_nav_contract_v1",
        Bundle().apply {
            putParcelable(Intent.EXTRA_COMPONENT_NAME, ComponentName("com.example", "com.example.Main"))
            putParcelable(Intent.EXTRA_USER, Process.myUserHandle())
            putParcelable(
                "android.intent.extra.REMOTE_CALLBACK",
                Message.obtain().also { if (withReplyTo) it.replyTo = replyTo },
            )
        },
    )

    @Test
    fun handshakeIntentGetsItsMessengerReply() {
        val launcher = start(LauncherActivity::class.java, handshake())
        // Exactly one reply arrives during setup, for the handshake in the start intent.
        assertEquals(1, replies.size)
        val position = replies[0].getParcelable<RectF>("gesture_nav_contract_icon_position")!!
        // No launch bounds yet: a 200px square centred on the window.
        assertEquals(200f, position.width(), 0.01f)

        // A later app launch's bounds become the reply to the next handshake.
        launcher.get().enterHomeTransitionManager.setLastLaunchBounds(Rect(10, 20, 110, 220))
        launcher.newIntent(handshake())
        settle()
        // The bounds set above come back unchanged as a RectF: left 10, top 20, right 110, bottom
        // 220.
        assertEquals(RectF(10f, 20f, 110f, 220f), replies[1].getParcelable<RectF>("gesture_nav_contract_icon_position"))
    }

    @Test
    fun incompleteHandshakeIsConsumedWithoutReply() {
        val intent = handshake(withReplyTo = false)
        // An incomplete handshake yields null, and from() still removes the extra, so the intent
        // is not read as a handshake again.
        assertNull(GestureHandshake.from(intent))
        assertFalse(intent.hasExtra("gesture_nav_contract_v1"))
    }
}
