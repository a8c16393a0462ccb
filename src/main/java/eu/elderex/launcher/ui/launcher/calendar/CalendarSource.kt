/*
 * Builds one time-sorted list of upcoming calendar events from the device calendar provider and a
 * local cache of CalDAV data, and publishes it as a StateFlow along with a flag for running CalDAV
 * syncs. Building an instance registers a provider content observer when READ_CALENDAR is granted,
 * then launches a refresh followed by an optional CalDAV sync on an IO scope. Provider changes and
 * permission grants re-run refreshUpcoming, while syncCalDav goes to the network, rewrites the
 * cache and then refreshes. Search uses the same local query and cache filtering, adds a text
 * match and returns at most 20 results. Settings are read fresh on each call through first().
 */
package eu.elderex.launcher.ui.launcher.calendar

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.CalendarContract
import androidx.core.content.ContextCompat
import eu.elderex.launcher.ui.settings.SecretStore
import eu.elderex.launcher.ui.settings.SettingsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reads upcoming events from the device CalendarProvider and from the CalDAV
 * cache (filled via [CalDavClient]) and merges them into one timeline.
 */
class CalendarSource(
    private val context: Context,
    private val settingsStore: SettingsStore = SettingsStore(context),
    private val secretStore: SecretStore = SecretStore(context),
    private val calDavCache: CalDavCache = CalDavCache(context),
) {
    /**
     * SupervisorJob keeps one failed launched coroutine from cancelling the scope, so later
     * observer-triggered refreshes still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds the last result of refreshUpcoming and stays empty until the first refresh completes.
     */
    private val _upcoming = MutableStateFlow<List<CalendarEvent>>(emptyList())
    private val _isSyncing = MutableStateFlow(false)
    val upcoming: StateFlow<List<CalendarEvent>> = _upcoming.asStateFlow()
    /** True while a CalDAV sync is running. */
    val isSyncing: StateFlow<Boolean> = _isSyncing.asStateFlow()

    /** Guards against registering the ContentObserver more than once.
     *  Volatile so the unsynchronized fast-path read is safe; writes are
     *  serialized by the synchronized block below. */
    @Volatile private var observerRegistered = false

    // Refresh when the calendar provider changes.
    private val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
        // The callback runs on the main looper, so the provider query is moved onto the IO scope.
        override fun onChange(selfChange: Boolean) {
            scope.launch { refreshUpcoming() }
        }
    }

    /**
     * The refresh runs before the auto-sync, so cached events appear before any network work;
     * syncCalDav refreshes again when it finishes.
     */
    init {
        registerObserverIfGranted()
        scope.launch {
            refreshUpcoming()
            autoSyncCalDavIfNeeded()
        }
    }

    /**
     * Checked on every call rather than cached, so a grant or revoke takes effect on the next
     * query.
     */
    fun granted(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) ==
                PackageManager.PERMISSION_GRANTED

    /**
     * Call when the READ_CALENDAR runtime permission has been granted. Registers
     * the calendar ContentObserver (no-ops if already registered) and kicks off
     * an immediate upcoming-events refresh. Registration is guarded by a
     * synchronized double-check.
     */
    fun onPermissionGranted() {
        registerObserverIfGranted()
        // The observer only reports later changes, so one refresh is launched now to load events
        // readable under the new permission.
        scope.launch { refreshUpcoming() }
    }

    private fun registerObserverIfGranted() {
        // Lock-free fast path; the flag is checked again inside the lock because two callers can
        // both pass this line.
        if (!granted() || observerRegistered) return
        synchronized(this) {
            if (observerRegistered) return
            // If registration throws, the flag stays false and a later call tries again.
            runCatching {
                context.contentResolver.registerContentObserver(
                    CalendarContract.Events.CONTENT_URI, true, observer
                )
                observerRegistered = true
            }
        }
    }

    /** All device calendars — for the Settings provider screen. */
    fun getDeviceCalendars(): List<DeviceCalendar> {
        // Without the permission, this returns an empty list instead of querying.
        if (!granted()) return emptyList()
        return runCatching {
            context.contentResolver.query(
                CalendarContract.Calendars.CONTENT_URI,
                arrayOf(
                    CalendarContract.Calendars._ID,
                    CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                    CalendarContract.Calendars.ACCOUNT_NAME,
                    CalendarContract.Calendars.CALENDAR_COLOR,
                ),
                null, null,
                "${CalendarContract.Calendars.CALENDAR_DISPLAY_NAME} ASC",
            )?.use { cur ->
                val cId = cur.getColumnIndexOrThrow(CalendarContract.Calendars._ID)
                val cName = cur.getColumnIndexOrThrow(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME)
                val cAcct = cur.getColumnIndexOrThrow(CalendarContract.Calendars.ACCOUNT_NAME)
                val cColour = cur.getColumnIndexOrThrow(CalendarContract.Calendars.CALENDAR_COLOR)
                buildList {
                    while (cur.moveToNext()) {
                        val raw = cur.getLong(cId)
                        // The id uses the same "local:<row id>" form as calendarId in queryLocal,
                        // so a stored exclusion such as "local:7" matches both the settings list
                        // and the events.
                        add(DeviceCalendar(
                            id = "local:$raw",
                            name = cur.getString(cName) ?: "Calendar",
                            accountName = cur.getString(cAcct) ?: "",
                            color = cur.getInt(cColour),
                        ))
                    }
                }
            }
        }.getOrNull() ?: emptyList()
    }

    /** CalDAV calendars in the local cache. */
    suspend fun getCalDavCalendars(): List<CalDavCalendar> {
        val settings = settingsStore.data.first()
        // Needs the URL, the user and the CalDAV switch; the password is not checked here, only in
        // syncCalDav.
        if (settings.caldavUrl.isBlank() || settings.caldavUser.isBlank() || !settings.caldavOn) {
            return emptyList()
        }
        return calDavCache.read().calendars.map { it.toCalendar() }
    }

    /** Forget cached CalDAV data and refresh the timeline. */
    suspend fun clearCalDavCache() {
        calDavCache.clear()
        refreshUpcoming()
    }

    /**
     * Full CalDAV discover + fetch → cache → refresh merged timeline.
     * Also run from [autoSyncCalDavIfNeeded].
     */
    suspend fun syncCalDav(): Result<Int> = withContext(Dispatchers.IO) {
        val settings = settingsStore.data.first()
        val url = settings.caldavUrl
        val user = settings.caldavUser
        val pass = secretStore.caldavPassword
        // Returns before isSyncing is set, so missing credentials never show a running sync.
        if (url.isBlank() || user.isBlank() || pass.isBlank()) {
            return@withContext Result.failure(IllegalStateException("CalDAV credentials missing"))
        }
        // The finally block clears this flag on success, on failure and on cancellation.
        _isSyncing.value = true
        try {
            val cals = CalDavClient.discoverCalendars(url, user, pass)
            // Captured before any network call and stored as lastSync, so it marks when the sync
            // began.
            val now = System.currentTimeMillis()
            val (startMs, endMs) = calendarSearchWindow(now)
            val excluded = settings.calendarExcluded.toSet()
            val events = buildList {
                for (cal in cals) {
                    // An exclusion entry can match either a calendar's id or its name; excluded
                    // calendars are still discovered, but their events are not fetched.
                    if (cal.id in excluded || cal.name in excluded) continue
                    addAll(
                        CalDavClient.fetchEvents(
                            calendar = cal,
                            username = user,
                            password = pass,
                            fromEpochMs = startMs,
                            toEpochMs = endMs,
                        )
                    )
                }
            }
            // The whole cache is replaced. It keeps every discovered calendar, including excluded
            // ones, so the settings screen can still list them, but it keeps only the events of
            // included calendars.
            calDavCache.write(
                CalDavCachePayload(
                    lastSync = now,
                    calendars = cals.map { CachedCalDavCalendarItem.from(it) },
                    events = events.map { CachedCalDavItem.from(it) },
                )
            )
            refreshUpcoming()
            // The success value counts all discovered calendars, excluded ones included.
            Result.success(cals.size)
        } catch (e: Exception) {
            Result.failure(e)
        } finally {
            _isSyncing.value = false
        }
    }

    /** Background sync on launcher start when CalDAV is on and a URL is set. */
    private suspend fun autoSyncCalDavIfNeeded() {
        // The return below exits this function from inside the inline runCatching. The Result from
        // syncCalDav and any thrown error are dropped, so a failed auto-sync has no visible
        // effect.
        runCatching {
            val settings = settingsStore.data.first()
            // Only the switch and the URL are checked here; a missing user or password makes
            // syncCalDav return a failure, which is ignored.
            if (!settings.caldavOn || settings.caldavUrl.isBlank()) return
            syncCalDav()
        }
    }

    /** Re-read only local + CalDAV cache into the in-memory flow. Does not
     *  hit the network — sync is explicit via [syncCalDav]. */
    suspend fun refreshUpcoming() {
        // Any exception leaves the previous _upcoming value in place.
        runCatching {
            val settings = settingsStore.data.first()
            // With calendar search off, the timeline is cleared instead of left stale.
            if (!settings.calendarSearch) { _upcoming.value = emptyList(); return }
            val now = System.currentTimeMillis()
            // The window runs from one day before now to 60 days after it. For example, with now =
            // 100,000,000 ms, start = 13,600,000 ms.
            val start = now - 86_400_000L
            val end = now + 60L * 86_400_000L // 60 days ahead
            val excluded = settings.calendarExcluded.toSet()
            val providers = settings.calendarProviders

            // Local (read via CalendarContract.Instances)
            val local = if ("local" in providers && granted()) {
                // Allows at most 200 local rows, the same cap applied to the merged list.
                queryLocal(start, end, query = null, limit = 200, excluded = excluded)
            } else emptyList()

            val caldav = if ("caldav" in providers && settings.caldavOn) {
                // This is an overlap test: an event that began two days ago and ends tomorrow is
                // kept, because its end is at or after start.
                calDavCache.read().events.map { it.toEvent() }
                    .filter { it.end >= start && it.begin <= end }
                    .filter { ev -> excluded.none { ex -> ex == ev.calendarId || ex == ev.calendarName } }
            } else emptyList()

            // distinctBy keeps the first item for each key, and local events come first, so they
            // win over CalDAV events with the same key. The list is sorted by begin and then cut
            // to 200.
            _upcoming.value = (local + caldav)
                .distinctBy { it.key }
                .sortedBy { it.begin }
                .take(200)
        }
    }

    /**
     * Text search over enabled calendars. Local calendars are queried via
     * CalendarContract; CalDAV matches the cache. Window is [calendarSearchWindow].
     */
    suspend fun search(query: String): List<CalendarEvent> = withContext(Dispatchers.IO) {
        val q = query.trim()
        // Blank space is trimmed first, so " a " becomes "a", has length 1 and returns nothing.
        if (q.length < 2) return@withContext emptyList()

        val settings = settingsStore.data.first()
        if (!settings.calendarSearch) return@withContext emptyList()

        val (start, end) = calendarSearchWindow()
        val excluded = settings.calendarExcluded.toSet()
        val providers = settings.calendarProviders

        val local = if ("local" in providers && granted()) {
            // The local provider matches the title only, through LIKE, while cached CalDAV events
            // below match the title or the location.
            queryLocal(start, end, query = q, limit = 20, excluded = excluded)
        } else emptyList()

        val caldav = if ("caldav" in providers && settings.caldavOn) {
            calDavCache.read().events.map { it.toEvent() }
                .filter { it.end >= start && it.begin <= end }
                .filter { ev -> excluded.none { ex -> ex == ev.calendarId || ex == ev.calendarName } }
                .filter { ev ->
                    ev.title.contains(q, ignoreCase = true) ||
                        (ev.location?.contains(q, ignoreCase = true) == true)
                }
        } else emptyList()

        (local + caldav)
            .distinctBy { it.key }
            .sortedBy { it.begin }
            .take(20)
    }

    private fun queryLocal(
        start: Long,
        end: Long,
        query: String?,
        limit: Int,
        excluded: Set<String>,
    ): List<CalendarEvent> {
        // An Instances query takes the range start and end in milliseconds as path segments, and
        // the provider returns one row per occurrence of a recurring event within that range.
        val uriBuilder = CalendarContract.Instances.CONTENT_URI.buildUpon()
        ContentUris.appendId(uriBuilder, start)
        ContentUris.appendId(uriBuilder, end)

        val projection = arrayOf(
            CalendarContract.Instances.CALENDAR_ID,
            CalendarContract.Instances.EVENT_ID,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.ALL_DAY,
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.EVENT_LOCATION,
        )
        val selection = query?.let { "${CalendarContract.Instances.TITLE} LIKE ?" }
        // The query is wrapped as %q% for a substring match; a % or _ typed by the user also acts
        // as a wildcard.
        val args = query?.let { arrayOf("%$it%") }

        // If the query throws or returns no cursor, the result is an empty list.
        val cursor = runCatching {
            context.contentResolver.query(
                uriBuilder.build(), projection, selection, args,
                "${CalendarContract.Instances.BEGIN} ASC",
            )
        }.getOrNull() ?: return emptyList()

        return cursor.use { cur ->
            val cEvent = cur.getColumnIndexOrThrow(CalendarContract.Instances.EVENT_ID)
            val cTitle = cur.getColumnIndexOrThrow(CalendarContract.Instances.TITLE)
            val cBegin = cur.getColumnIndexOrThrow(CalendarContract.Instances.BEGIN)
            val cEnd = cur.getColumnIndexOrThrow(CalendarContract.Instances.END)
            val cAllDay = cur.getColumnIndexOrThrow(CalendarContract.Instances.ALL_DAY)
            val cLoc = cur.getColumnIndexOrThrow(CalendarContract.Instances.EVENT_LOCATION)
            val cCal = cur.getColumnIndexOrThrow(CalendarContract.Instances.CALENDAR_ID)

            buildList {
                // Only rows actually added count toward the limit, so excluded or untitled rows do
                // not use up slots.
                while (cur.moveToNext() && size < limit) {
                    val calLong = cur.getLong(cCal)
                    val calKey = "local:$calLong"
                    // Accepts an exclusion stored either as "local:7" or as the bare id "7".
                    if (calKey in excluded || calLong.toString() in excluded) continue
                    // Rows with a blank title are skipped.
                    if (cur.getString(cTitle).isNullOrBlank()) continue
                    add(
                        CalendarEvent(
                            id = cur.getLong(cEvent),
                            title = cur.getString(cTitle) ?: continue,
                            begin = cur.getLong(cBegin),
                            end = cur.getLong(cEnd),
                            allDay = cur.getInt(cAllDay) > 0,
                            location = cur.getString(cLoc)?.takeIf { it.isNotBlank() },
                            calendarId = calKey,
                        )
                    )
                }
            }
        }
    }

    companion object
}
