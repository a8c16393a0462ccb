package eu.elderex.launcher.platform

import android.graphics.Rect
import android.graphics.RectF
import android.view.Window
import kotlinx.coroutines.flow.MutableSharedFlow

internal class HomeTransitionManager {
    /**
     * Replay of 1 hands the latest transition, or null after clear(), to new collectors.
     */
    val currentTransition = MutableSharedFlow<HomeTransition?>(1)
    val handlers = mutableSetOf<IHomeTransitionListener>()
    /**
     * Bounds of the last app launch, used as the target when a gesture
     * handshake is answered with the fallback bounds.
     */
    private var lastLaunchBounds: Rect? = null

    fun setLastLaunchBounds(bounds: Rect?) { lastLaunchBounds = bounds }

    /**
     * Answers [handshake] with the fallback bounds for [window] and publishes
     * an empty [HomeTransition].
     */
    fun resolve(handshake: GestureHandshake, window: Window) {
        handlers.firstOrNull() ?: run {
            handshake.endAt(fallbackBounds(window))
            currentTransition.tryEmit(HomeTransition())
            return
        }
        // A registered listener can't be served here.
        throw NullPointerException()
    }

    fun fallbackBounds(window: Window): RectF {
        // Saved launch bounds take priority over the window-based estimate.
        lastLaunchBounds?.let { bounds ->
            return RectF(
                bounds.left.toFloat(), bounds.top.toFloat(),
                bounds.right.toFloat(), bounds.bottom.toFloat(),
            )
        }
        val decor = window.decorView
        // Gives a 200px square centred on the window. An unmeasured decor view of size 0 uses
        // 1080x2400 instead, giving a centre of 540,1200.
        val pivotX = (decor.width.takeIf { it > 0 } ?: 1080).toFloat() / 2
        val pivotY = (decor.height.takeIf { it > 0 } ?: 2400).toFloat() / 2
        return RectF(pivotX - 100f, pivotY - 100f, pivotX + 100f, pivotY + 100f)
    }

    fun clear() {
        currentTransition.tryEmit(null)
    }
}

/** A listener for home transitions; none is registered yet, so [HomeTransitionManager.resolve] answers itself. */
internal interface IHomeTransitionListener
