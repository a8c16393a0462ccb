/*
 * Plays touch haptics. Feedback goes first through the view's performHapticFeedback, and a
 * one-shot vibration on the device's default vibrator is used only if that call throws. The
 * vibrator is looked up lazily by attach and cached in a shared field. Both play and from return
 * at once when enabled is false. The named helpers moved, confirmed and pressed each pair a
 * feedback constant with its own fallback duration and amplitude.
 */
package eu.elderex.launcher.design

import android.content.Context
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.HapticFeedbackConstants
import android.view.View

object Haptics {
    /**
     * Volatile, so a toggle made on one thread is seen by haptic calls on others.
     */
    @Volatile
    var enabled: Boolean = true

    private var vibrator: Vibrator? = null

    fun attach(context: Context) {
        // Looks up only while nothing is cached; a device without a vibrator leaves the field
        // null, so the lookup runs again on later calls.
        if (vibrator != null) return

        val manager = context.applicationContext
            .getSystemService(VibratorManager::class.java)
        val candidate = manager?.defaultVibrator
        vibrator = candidate?.takeIf { it.hasVibrator() }
    }

    @Suppress("DEPRECATION")
    fun play(context: Context? = null, durationMillis: Long, amplitude: Int) {
        if (!enabled) return

        context?.let(::attach)
        // Does nothing when no usable vibrator has been found.
        val current = vibrator ?: return
        if (!current.hasVibrator()) return

        // Any exception thrown by vibrate is swallowed, so a failed vibration never reaches the
        // caller.
        runCatching<Unit> {
            current.vibrate(
                VibrationEffect.createOneShot(durationMillis, amplitude),
                VibrationAttributes.createForUsage(VibrationAttributes.USAGE_TOUCH),
            )
        }
    }

    // Falls back to a one-shot vibration only when the view's haptic call throws.
    fun from(
        view: View,
        feedbackConstant: Int,
        fallbackDurationMillis: Long,
        fallbackAmplitude: Int,
    ) {
        if (!enabled) return

        // Attaches here because the fallback play call passes no context and can only use the
        // cached vibrator.
        if (vibrator == null) {
            attach(view.context)
        }

        runCatching {
            view.performHapticFeedback(
                feedbackConstant,
                HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING,
            )
        }.onFailure {
            play(
                durationMillis = fallbackDurationMillis,
                amplitude = fallbackAmplitude,
            )
        }
    }

    fun moved(view: View) {
        from(
            view = view,
            feedbackConstant = HapticFeedbackConstants.VIRTUAL_KEY,
            fallbackDurationMillis = 22,
            fallbackAmplitude = 200,
        )
    }

    fun confirmed(view: View) {
        from(
            view = view,
            feedbackConstant = HapticFeedbackConstants.CONFIRM,
            fallbackDurationMillis = 40,
            fallbackAmplitude = 235,
        )
    }

    fun pressed(view: View) {
        from(
            view = view,
            feedbackConstant = HapticFeedbackConstants.LONG_PRESS,
            fallbackDurationMillis = 45,
            fallbackAmplitude = 230,
        )
    }
}
