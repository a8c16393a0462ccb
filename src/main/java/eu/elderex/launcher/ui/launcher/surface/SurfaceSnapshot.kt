/*
 * Immutable state of the launcher surface: the shown panel, its progress and target, the gesture
 * axis and direction, the drag and closing flags, and how the panel was opened.
 */
package eu.elderex.launcher.ui.launcher.surface

data class SurfaceSnapshot(
    val panel: Panel = Panel.Home,
    val progress: Float = 0f,
    val target: Float = 0f,
    val axis: GestureAxis? = null,
    val direction: Swipe? = null,
    val dragging: Boolean = false,
    val gestureActive: Boolean = false,
    val dragDismissEnabled: Boolean = true,
    val closing: Boolean = false,
    val locked: Boolean = false,
    val settleVelocity: Float = 0f,
    val openSource: OpenSource = OpenSource.Tap,
    val openDirection: Swipe? = null,
)
