/*
 * Computes the wait until the next whole second: 250,000,000 nanoseconds gives 1000 − 250 = 750
 * ms.
 */
package eu.elderex.launcher.design

object ClockTicker {
    fun nextDelayMillis(nanoOfSecond: Int): Long {
        val millis = nanoOfSecond / 1_000_000L
        return (1_000L - millis).coerceAtLeast(0L)
    }
}
