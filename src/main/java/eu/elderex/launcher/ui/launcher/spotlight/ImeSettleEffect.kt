package eu.elderex.launcher.ui.launcher.spotlight

import androidx.compose.runtime.MutableState

/**
 * After the IME has settled, apply the settled inset to [imeBottom].
 */
internal suspend fun imeSettleEffect(settledIme: Int, imeBottom: MutableState<Int>) {
    // Overwrites the last value written per frame by ImeInsetsCallback, so the final state is the
    // settled inset.
    imeBottom.value = settledIme
}
