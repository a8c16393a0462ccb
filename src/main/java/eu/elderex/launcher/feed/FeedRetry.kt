/*
 * Permits a reconnect while fewer than five attempts have been counted.
 */
package eu.elderex.launcher.feed

object FeedRetry {
    fun canRetry(attempt: Int): Boolean = attempt < 5

    fun nextAttempt(attempt: Int): Int = attempt + 1
}
