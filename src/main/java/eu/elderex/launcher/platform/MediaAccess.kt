/*
 * Checks whether this app's notification listener is enabled and opens settings so the user can
 * enable it, trying the detail page for NotificationService first and falling back to the general
 * listener list.
 */
package eu.elderex.launcher.platform

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings

import androidx.core.app.NotificationManagerCompat

object MediaAccess {
    fun granted(context: Context) = context.packageName in NotificationManagerCompat.getEnabledListenerPackages(context)
    /**
     * If the fallback launch also fails, nothing happens.
     */
    fun open(context: Context) { val intent = settingsIntent(context); runCatching { context.startActivity(intent) }.onFailure { runCatching { context.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)) } } }
    fun settingsIntent(context: Context): Intent = Intent("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS").putExtra("android.provider.extra.NOTIFICATION_LISTENER_COMPONENT_NAME", ComponentName(context, NotificationService::class.java).flattenToString())
}
