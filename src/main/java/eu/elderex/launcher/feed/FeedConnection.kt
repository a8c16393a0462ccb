/*
 * Declares how launcher code drives the feed overlay: readiness and scroll flows, plus drag,
 * visibility, navigation and release calls.
 */
package eu.elderex.launcher.feed

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

interface FeedConnection {
    val overlayReady: StateFlow<Boolean>
    val reportedScroll: SharedFlow<Float>

    fun beginDrag()
    fun endDrag()
    fun moveTo(progress: Float)
    fun show()
    fun hide()
    fun goBack(): Boolean
    fun goHome(): Boolean
    fun release()
}
