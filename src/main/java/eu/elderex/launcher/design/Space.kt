/*
 * Named dp spacing steps, each a multiple of 3 dp, from smallest to largest.
 */
package eu.elderex.launcher.design

import androidx.compose.ui.unit.dp

// Spacing scale: 3/6/9/12/18/24/36.
object Space {
    val xxs = 3.dp
    val xs = 6.dp
    val s = 9.dp
    val m = 12.dp
    /**
     * Steps widen after m: +6, +6, then +12 dp.
     */
    val l = 18.dp
    val xl = 24.dp
    val xxl = 36.dp
}
