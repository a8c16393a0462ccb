/*
 * Turns the attached listener service's active notifications into at most five grouped digest
 * rows, published through a read-only StateFlow, and handles the actions a user takes on those
 * rows. Nothing is shown until a service is attached; detaching, a collected service or a failed
 * read all empty the list. Muted group keys arrive from the settings store through a collector on
 * the main dispatcher, and mute also changes them locally so the row disappears before the stored
 * value comes back. Opening a row sends its newest content intent, or launches the app instead,
 * and then cancels every notification folded into that row.
 */
package eu.elderex.launcher.ui.launcher.surface.home

import android.app.ActivityOptions
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log
import eu.elderex.launcher.R
import eu.elderex.launcher.design.findActivity
import eu.elderex.launcher.design.startActivityWithTransition
import eu.elderex.launcher.platform.SharedLauncherActivity
import eu.elderex.launcher.ui.settings.Settings
import eu.elderex.launcher.ui.settings.SettingsStore
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Collects and groups the active notifications into the digest shown on
 * the home screen.
 */
class Notifications(
    private val context: Context,
    private val settingsStore: SettingsStore?,
) {
    private val _items = MutableStateFlow<List<NotificationDigestItem>>(emptyList())
    val items: StateFlow<List<NotificationDigestItem>> = _items.asStateFlow()

    /**
     * Held weakly so this object does not keep the service alive; once the service is collected,
     * refresh behaves as if nothing were attached.
     */
    @Volatile private var serviceRef: WeakReference<NotificationListenerService>? = null
    /**
     * Written by the settings collector and by mute, and read in refresh, so it is volatile.
     */
    @Volatile private var mutedGroups: Set<String> = emptySet()
    /**
     * Never evicted, so each package's label is resolved once, including the fallback label.
     */
    private val labelCache = ConcurrentHashMap<String, String>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Each distinct muted set replaces the local copy and re-digests; without a settings store the
     * set only grows through mute.
     */
    init {
        settingsStore
            ?.observe { it.mutedNotificationGroups }
            ?.distinctUntilChanged()
            ?.onEach {
                mutedGroups = it
                refresh()
            }
            ?.launchIn(scope)
    }

    /**
     * Cancels every key in the row, group summaries included, then re-reads at once rather than
     * waiting for removal callbacks; with no service or no keys nothing happens at all.
     */
    fun dismiss(item: NotificationDigestItem) {
        val service = serviceRef?.get() ?: return
        val keys = item.notificationKeys
        if (keys.isEmpty()) return
        // A cancel failure is only logged, and the refresh below still runs.
        runCatching {
            service.cancelNotifications(keys.toTypedArray())
        }.onFailure { error ->
            Log.w(TAG, "unable to dismiss notifications for ${item.key}", error)
        }
        refresh(service)
    }

    /** Attach a freshly connected (or reconnected) listener service. */
    fun attach(service: NotificationListenerService) {
        serviceRef = WeakReference(service)
        refresh(service)
    }

    /** Detach the listener service; the digest goes dark again. */
    fun detach() {
        serviceRef = null
        _items.value = emptyList()
    }

    /** Re-read the active notifications from the attached listener service. */
    fun refresh(service: NotificationListenerService? = serviceRef?.get()) {
        val currentService = service ?: run {
            _items.value = emptyList()
            return
        }
        // A thrown error and a null array both clear the digest.
        val active = runCatching { currentService.activeNotifications }
            .onFailure { Log.w(TAG, "unable to read active notifications", it) }
            .getOrNull() ?: run {
            _items.value = emptyList()
            return
        }
        _items.value = digestNotifications(
            notifications = active,
            packageName = context.packageName,
            resolveLabel = ::resolveAppLabel,
            muted = mutedGroups,
        )
    }

    /**
     * Filters out ineligible entries, groups by the key and label pair, drops groups whose key is
     * muted, builds one row per group, then keeps the five rows with the latest time; with seven
     * groups, the two oldest are dropped.
     */
    internal fun digestNotifications(
        notifications: Array<StatusBarNotification>,
        packageName: String,
        resolveLabel: (String) -> String,
        muted: Set<String>,
    ): List<NotificationDigestItem> =
        notifications
            .filter { isEligible(it, packageName) }
            .groupBy { resolveGroup(it, resolveLabel) }
            .filterKeys { it.first !in muted }
            .map { (identity, statuses) ->
                val (key, label) = identity
                // Every group key begins with the package name, so all entries in a group share
                // this package.
                val representative = statuses.first().packageName
                // The newest non-summary notification drives both the intent
                // and the byline time; if every entry is a group summary, fall
                // back to the whole group.
                val visible = statuses
                    .filter { (it.notification.flags and Notification.FLAG_GROUP_SUMMARY) == 0 }
                    .ifEmpty { statuses }
                // Prefers the newest visible entry that has an intent, then the newest entry of
                // any kind, summaries included; it stays null if none has one.
                val newestWithIntent =
                    visible.sortedByDescending { it.postTime }
                        .firstNotNullOfOrNull { it.notification.contentIntent }
                        ?: statuses.sortedByDescending { it.postTime }
                            .firstNotNullOfOrNull { it.notification.contentIntent }
                NotificationDigestItem(
                    packageName = representative,
                    appLabel = label,
                    count = visible.size,
                    latestTime = visible.maxOf { it.postTime },
                    contentIntent = newestWithIntent,
                    key = key,
                    notificationKeys = statuses.mapNotNull { it.key },
                )
            }
            .sortedByDescending { it.latestTime }
            .take(5)

    /** Bring the newest notification of the group to the foreground + dismiss all. */
    fun open(item: NotificationDigestItem, origin: Rect, context: Context) {
        // A null intent goes straight to launching the app.
        val intent = item.contentIntent
        if (intent != null) {
            val opened = runCatching {
                val activity = context.findActivity()
                (activity as? SharedLauncherActivity)?.onAppLaunched()
                // Uses the custom enter animation when an activity can be found, and plain options
                // otherwise.
                val options = activity?.let {
                    ActivityOptions.makeCustomAnimation(
                        it, R.anim.app_open_enter, R.anim.stay,
                    )
                } ?: ActivityOptions.makeBasic()
                // From API 34 the sender must explicitly allow the PendingIntent to start an
                // activity from the background.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    options.setPendingIntentBackgroundActivityStartMode(
                        ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED,
                    )
                }
                // Any exception thrown while sending counts as not opened.
                intent.send(context, 0, null, null, null, null, options.toBundle())
            }.isSuccess
            // On success only the group is dismissed; otherwise the app is launched and the group
            // is dismissed anyway.
            if (opened) {
                dismiss(item)
                return
            }
        }
        openApp(item, origin, context)
        dismiss(item)
    }

    fun openApp(item: NotificationDigestItem, origin: Rect, context: Context) {
        // The package manager comes from the class's context, while the activity is started from
        // the caller's context; with no launch intent nothing starts.
        val launch = this@Notifications.context.packageManager
            .getLaunchIntentForPackage(item.packageName) ?: return
        runCatching {
            context.startActivityWithTransition(
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                origin,
            )
        }
    }

    /**
     * The local set is updated first so the refresh hides the row at once; the store write that
     * follows later emits a new set, which triggers another refresh.
     */
    fun mute(item: NotificationDigestItem) {
        mutedGroups = mutedGroups + item.key
        refresh()
        settingsStore?.edit {
            it.copy(mutedNotificationGroups = it.mutedNotificationGroups + item.key)
        }
    }

    fun openAppInfo(item: NotificationDigestItem, context: Context) {
        // Opens the system app details screen for the row's package.
        val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.fromParts("package", item.packageName, null))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching { context.startActivity(intent) }
    }

    private fun resolveAppLabel(packageName: String): String {
        // Returns the cached label when there is one; otherwise a failed lookup or a blank label
        // falls back to the last package segment, so "com.example.chat" becomes "chat".
        labelCache[packageName]?.let { return it }
        val label = runCatching {
            val pm = context.packageManager
            pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString().trim()
        }.getOrNull()?.takeIf { it.isNotBlank() } ?: packageName.substringAfterLast('.')
        labelCache[packageName] = label
        return label
    }

    /** Group identity and display label. */
    private fun resolveGroup(
        status: StatusBarNotification,
        resolveLabel: (String) -> String,
    ): Pair<String, String> {
        // The substitute-name case comes first: package p with substitute "Work" gives key
        // "p:work" and label "Work".
        val packageName = status.packageName
        val notification = status.notification
        // A substitute app name, if set, always wins.
        val substitute = notification.extras
            ?.getCharSequence("android.substName")
            ?.toString()?.trim()
        if (!substitute.isNullOrEmpty()) {
            return "$packageName:${substitute.lowercase()}" to substitute
        }
        // Mail is detected by its category or by a channel id containing "mail", in any case.
        val appLabel = resolveLabel(packageName)
        // Mail notifications collapse into one row, unless the app label
        // already says mail.
        val isMail = notification.category == Notification.CATEGORY_EMAIL ||
            notification.channelId?.contains("mail", ignoreCase = true) == true
        if (isMail && !appLabel.contains("mail", ignoreCase = true)) {
            return "$packageName:mail" to "Mail"
        }
        // In every other case a package forms a single group, keyed by its package name.
        return packageName to appLabel
    }

    private fun isEligible(status: StatusBarNotification, packageName: String): Boolean {
        // The launcher's own notifications are excluded.
        if (status.packageName == packageName) return false
        if (status.packageName in IGNORED_PACKAGES) return false
        // Ongoing and non-clearable notifications are excluded, because dismissing them would not
        // remove them.
        if (status.isOngoing || !status.isClearable) return false

        val notification = status.notification ?: return false
        // The same rule is checked again against the raw flags.
        if (notification.flags and
            (Notification.FLAG_ONGOING_EVENT or
                Notification.FLAG_NO_CLEAR or
                Notification.FLAG_FOREGROUND_SERVICE) != 0
        ) {
            return false
        }
        if (notification.category in IGNORED_CATEGORIES) return false
        // Media-session notifications are excluded.
        if (notification.extras?.containsKey(Notification.EXTRA_MEDIA_SESSION) == true) {
            return false
        }

        val extras = notification.extras
        val title = extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()
        val text = extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
        // A notification needs a non-blank title or non-blank text to appear.
        return !title.isNullOrBlank() || !text.isNullOrBlank()
    }

    companion object {
        private val IGNORED_PACKAGES = setOf("android", "com.android.systemui")
        private val IGNORED_CATEGORIES = setOf(
            Notification.CATEGORY_TRANSPORT,
            Notification.CATEGORY_SERVICE,
            Notification.CATEGORY_SYSTEM,
            Notification.CATEGORY_PROGRESS,
            Notification.CATEGORY_STATUS,
        )

        private const val TAG = "NCSK/Notifications"
    }
}
