/*
 * Connects the system notification listener to the injected Music and Notifications objects. On
 * connect both are attached, and on disconnect only Notifications is detached. Each posted or
 * removed notification triggers a Notifications refresh, with this service passed in.
 */
package eu.elderex.launcher.platform

import android.app.Service
import android.content.Intent
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log
import eu.elderex.launcher.ui.launcher.surface.home.Music
import eu.elderex.launcher.ui.launcher.surface.home.Notifications
import org.koin.android.ext.android.inject

class NotificationService : NotificationListenerService() {
    val music by inject<Music>()
    val notifications by inject<Notifications>()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY asks the system to recreate the service after it is killed.
        return Service.START_STICKY
    }

    override fun onListenerConnected() {
        super.onListenerConnected()
        Log.d("NCSK", "notification listener connected")
        music.attach()
        notifications.attach(this)
    }

    override fun onListenerDisconnected() {
        super.onListenerDisconnected()
        notifications.detach()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        // The sbn argument is ignored, so a refresh runs whichever notification changed.
        notifications.refresh(this)
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification?) {
        notifications.refresh(this)
    }
}
