/*
 * Holds one app's grouped notification summary: its count, latest time, tap intent and grouped
 * notification keys.
 */
package eu.elderex.launcher.ui.launcher.surface.home

import android.app.PendingIntent

data class NotificationDigestItem(
    val packageName: String,
    val appLabel: String,
    val count: Int,
    val latestTime: Long,
    val contentIntent: PendingIntent?,
    val key: String,
    val notificationKeys: List<String>,
)
