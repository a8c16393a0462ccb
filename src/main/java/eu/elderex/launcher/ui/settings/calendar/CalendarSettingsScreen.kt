/*
 * Builds the calendar settings page from the persisted settings, with a master switch for calendar
 * events plus groups for on-device calendars and a CalDAV server. Settings come from a flow
 * collected into Compose state, and nothing is drawn until the first value arrives. Device
 * calendars are read once on an IO thread, while the CalDAV calendar list is re-read whenever the
 * server URL, user or CalDAV switch changes. Every user action launches a suspend helper in the
 * screen's coroutine scope, passing the store, the sync source and, where a helper must write
 * back, the MutableState holders for the CalDAV list, sync status or password.
 */
package eu.elderex.launcher.ui.settings.calendar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import eu.elderex.launcher.R
import eu.elderex.launcher.settings.kit.CheckSetting
import eu.elderex.launcher.settings.kit.Setting
import eu.elderex.launcher.settings.kit.SettingsGroup
import eu.elderex.launcher.settings.kit.SettingsPage
import eu.elderex.launcher.settings.kit.TextSetting
import eu.elderex.launcher.settings.kit.ToggleSetting
import eu.elderex.launcher.ui.launcher.calendar.CalDavCalendar
import eu.elderex.launcher.ui.launcher.calendar.CalendarSync
import eu.elderex.launcher.ui.launcher.calendar.DeviceCalendar
import eu.elderex.launcher.ui.settings.SecretStore
import eu.elderex.launcher.ui.settings.SettingsStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.compose.currentKoinScope

/**
 * Composable entry point for the calendar settings page; it keeps its UI state in remembered
 * holders and writes changes back through the settings store and secret store.
 */
@Composable
fun CalendarSettingsScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val koin = currentKoinScope()
    // Both stores are looked up once per Koin scope, because remember is keyed on that scope and
    // only re-resolves if the scope itself changes.
    val store = remember(koin) { koin.get<SettingsStore>() }
    val secrets = remember(koin) { koin.get<SecretStore>() }
    // The initial value is null, so the first compositions hit the early return below and render
    // nothing until the store emits.
    val settings by store.data.collectAsState(initial = null)
    // Remembered without keys, so one sync source serves the whole time the screen stays composed.
    val calendarSync = remember { CalendarSync.source() }
    val syncing by calendarSync.isSyncing.collectAsState()

    var deviceCalendars by remember { mutableStateOf<List<DeviceCalendar>>(emptyList()) }
    // The MutableState object itself is kept, not just the delegate, so helpers can be given it
    // and replace the CalDAV list after a URL or user change or a manual sync.
    val caldavCalendarsState = remember { mutableStateOf<List<CalDavCalendar>>(emptyList()) }
    var caldavCalendars by caldavCalendarsState
    // Also kept as a holder so the sync helper can publish a status line; while it is null, the
    // Sync Now row falls back to its default text.
    val syncStatusState = remember { mutableStateOf<String?>(null) }
    val syncStatus by syncStatusState

    // Keyed on Unit, so device calendars load once per entry into composition, on the IO
    // dispatcher to keep the query off the main thread.
    LaunchedEffect(Unit) {
        deviceCalendars = withContext(Dispatchers.IO) { loadDeviceCalendars(calendarSync) }
    }

    // Everything after this line, including the effect below, runs only once settings exist;
    // before that the function returns and composes no page.
    val loadedSettings = settings ?: return
    val calendarSearch = loadedSettings.calendarSearch
    // The provider list is turned into a set for the membership checks that follow.
    val providers = loadedSettings.calendarProviders.toSet()
    val localOn = "local" in providers
    // CalDAV counts as on only when it is enabled and listed as a provider.
    val caldavOn = loadedSettings.caldavOn && "caldav" in providers
    // These are the exclusion entries. Device calendars are matched by id only, while CalDAV
    // calendars are matched by id or by name.
    val excluded = loadedSettings.calendarExcluded.toSet()
    // Changing the server URL or user re-reads the CalDAV calendar list.
    val caldavUrl = loadedSettings.caldavUrl
    val caldavUser = loadedSettings.caldavUser

    // Changing any key cancels the running load and starts a new one. For example, blanking the
    // user or switching CalDAV off yields an empty list without contacting the server.
    LaunchedEffect(caldavUrl, caldavUser, caldavOn) {
        caldavCalendars = if (loadedSettings.caldavUrl.isBlank() || loadedSettings.caldavUser.isBlank() || !caldavOn) {
            emptyList()
        } else {
            calendarSync.getCalDavCalendars()
        }
    }

    SettingsPage(title = stringResource(R.string.section_calendar)) {
        item {
            SettingsGroup("agenda & search") {
                ToggleSetting(
                    title = "Enable Calendar",
                    icon = R.drawable.event_24px,
                    summary = "Show upcoming events in the home agenda and search results",
                    onChange = { enabled ->
                        scope.launch { updateEnabledAndRefresh(store, calendarSync, enabled) }
                    },
                    checked = calendarSearch,
                )
            }
        }

        // The device and CalDAV groups are composed only while the master calendar switch is on.
        if (calendarSearch) {
            item {
                SettingsGroup("device calendars") {
                    ToggleSetting(
                        title = "Local Calendars",
                        icon = R.drawable.android_24px,
                        summary = "Events from Google, device and synced calendar accounts",
                        onChange = { enabled ->
                            scope.launch { updateLocalProviderAndRefresh(store, calendarSync, enabled, providers) }
                        },
                        checked = localOn,
                    )

                    if (localOn) {
                        // An empty list shows a disabled row whose summary tells a missing
                        // calendar permission apart from a phone with no calendar accounts.
                        if (deviceCalendars.isEmpty()) {
                            Setting(
                                title = "No device calendars found",
                                summary = if (!calendarSync.granted()) "Calendar permission required" else "No calendar accounts on this phone",
                                enabled = false,
                            )
                        } else {
                            // A calendar is ticked unless its id is excluded. A blank account name
                            // drops the summary, and a colour of 0 means no accent.
                            deviceCalendars.forEach { cal ->
                                CheckSetting(
                                    title = cal.name,
                                    summary = cal.accountName.ifBlank { null },
                                    accent = cal.color.takeIf { it != 0 }?.let { Color(it) },
                                    checked = cal.id !in excluded,
                                    onChange = { show ->
                                        scope.launch { updateExcludedCalendarsAndRefresh(store, calendarSync, show, excluded, cal) }
                                    },
                                )
                            }
                        }
                    }
                }
            }

            item {
                SettingsGroup("caldav") {
                    ToggleSetting(
                        title = "CalDAV Sync",
                        icon = R.drawable.public_24px,
                        summary = "Direct CalDAV connection to your private NAS or server",
                        onChange = { enabled ->
                            scope.launch { updateCalDavProviderAndRefresh(store, calendarSync, enabled, providers) }
                        },
                        checked = caldavOn,
                    )

                    // The server, credential and sync rows appear only while CalDAV is both
                    // enabled and listed as a provider.
                    if (caldavOn) {
                        TextSetting(
                            title = "Server URL",
                            summary = loadedSettings.caldavUrl.ifBlank { "Not set (e.g. https://caldav.example.com)" },
                            value = loadedSettings.caldavUrl,
                            hint = "https://caldav.example.com",
                            onValueChange = { url ->
                                scope.launch { updateCalDavUrlAndClearCache(store, calendarSync, url, caldavCalendarsState) }
                            },
                        )

                        TextSetting(
                            title = "Username",
                            summary = loadedSettings.caldavUser.ifBlank { "Not set" },
                            value = loadedSettings.caldavUser,
                            hint = "Username",
                            onValueChange = { user ->
                                scope.launch { updateCalDavUserAndClearCache(store, calendarSync, user, caldavCalendarsState) }
                            },
                        )

                        // The password lives only in this local state and the secret store. It is
                        // remembered inside the caldavOn branch, so switching CalDAV off drops it,
                        // and switching it back on reloads it from the secret store.
                        val passwordState = remember { mutableStateOf("") }
                        var password by passwordState
                        LaunchedEffect(Unit) { loadCaldavPassword(secrets, passwordState) }
                        TextSetting(
                            title = "Password",
                            summary = if (password.isNotEmpty()) "••••••••" else "Not set",
                            value = password,
                            hint = "Password or token",
                            visualTransformation = PasswordVisualTransformation(),
                            onValueChange = { newPassword ->
                                password = newPassword
                                scope.launch { saveCaldavPasswordAndRefresh(secrets, calendarSync, newPassword) }
                            },
                        )

                        // A published status message wins over the syncing text. The row is
                        // enabled only when no sync is running and both URL and user are
                        // non-blank.
                        Setting(
                            title = "Sync Now",
                            summary = syncStatus ?: if (syncing) "Syncing with CalDAV server…" else "Tap to fetch calendars and events",
                            enabled = !syncing && loadedSettings.caldavUrl.isNotBlank() && loadedSettings.caldavUser.isNotBlank(),
                            onClick = {
                                scope.launch {
                                    syncCalDavCalendars(
                                        calendarSync,
                                        context,
                                        syncStatusText = syncStatusState,
                                        calDavCalendars = caldavCalendarsState,
                                    )
                                }
                            },
                        )

                        // Same URL-and-user condition as the loading effect, so an incomplete
                        // configuration shows no CalDAV calendars.
                        if (loadedSettings.caldavUrl.isNotBlank() && loadedSettings.caldavUser.isNotBlank()) {
                            caldavCalendars.forEach { cal ->
                                CheckSetting(
                                    title = cal.name,
                                    summary = "CalDAV",
                                    accent = cal.color?.let { Color(it) },
                                    checked = cal.id !in excluded && cal.name !in excluded,
                                    onChange = { show ->
                                        scope.launch { updateCalendarExclusion(show, excluded, cal, store, calendarSync) }
                                    },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
