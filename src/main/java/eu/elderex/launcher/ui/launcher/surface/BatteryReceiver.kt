/*
 * Writes into two caller-owned Compose states, so composables reading them update on each battery
 * broadcast.
 */
package eu.elderex.launcher.ui.launcher.surface

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState

// Keeps the battery level (in percent) and the charging flag up to date from
// battery broadcasts.
internal class BatteryReceiver(
    private val levelState: MutableState<Int>,
    private val chargingState: MutableState<Boolean>,
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent is ignored and leaves both states unchanged.
        val i = intent ?: return
        val level = i.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, -1)
        val scale = i.getIntExtra(android.os.BatteryManager.EXTRA_SCALE, -1)
        val status = i.getIntExtra(android.os.BatteryManager.EXTRA_STATUS, -1)
        // Multiplying before dividing keeps integer precision: level 45 on scale 50 gives 4500 /
        // 50 = 90. A missing level or scale keeps the previous percentage.
        if (level >= 0 && scale > 0) levelState.value = (level * 100) / scale
        // A full battery also counts as charging. Any other status, including a missing one (-1),
        // clears the flag.
        val charging = status == android.os.BatteryManager.BATTERY_STATUS_CHARGING ||
            status == android.os.BatteryManager.BATTERY_STATUS_FULL
        chargingState.value = charging
    }
}
