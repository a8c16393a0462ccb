package eu.elderex.launcher.ui.launcher.spotlight

import androidx.compose.runtime.MutableState
import androidx.core.view.WindowInsetsAnimationCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Mirrors the IME bottom inset into [imeBottom] on every frame of the keyboard animation.
 */
internal class ImeInsetsCallback(
    private val imeBottom: MutableState<Int>,
) : WindowInsetsAnimationCompat.Callback(DISPATCH_MODE_CONTINUE_ON_SUBTREE) {

    override fun onProgress(
        insets: WindowInsetsCompat,
        runningAnimations: List<WindowInsetsAnimationCompat>,
    ): WindowInsetsCompat {
        // This value is in pixels, not dp. The insets are returned unchanged so views below still
        // receive them.
        imeBottom.value = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
        return insets
    }
}
