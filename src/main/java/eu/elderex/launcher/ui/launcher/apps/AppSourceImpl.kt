/*
 * Keeps the launchable activities of every user profile in a state flow and publishes them merged
 * with the overrides layer and sorted alphabetically. Construction registers package callbacks on
 * the main looper and starts a first read on the given scope. Each package event schedules a
 * debounced re-read, and every read replaces the whole installed list on the IO dispatcher. The
 * published list is recomputed whenever either the installed list or the overrides change, while
 * snapshot computes the same merge on demand.
 */
package eu.elderex.launcher.ui.launcher.apps

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherApps
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.UserHandle
import android.os.UserManager
import android.util.Log
import androidx.core.content.getSystemService
import eu.elderex.launcher.ktx.getSerialNumber
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Reads the current app information from [LauncherApps]; implements the [AppSource] interface. */
internal class AppSourceImpl(
    private val context: Context,
    private val overrides: AppOverrides,
    private val scope: CoroutineScope,
) : AppSource {
    /**
     * Holds the pending debounced refresh so that a newer package event can cancel it before it
     * reads.
     */
    private var refreshJob: Job? = null
    private val launcherApps = context.getSystemService<LauncherApps>()
    private val userManager = context.getSystemService<UserManager>()
    /**
     * Raw entries without overrides; only refresh writes it, and it always replaces the whole list
     * at once.
     */
    private val installed = MutableStateFlow<List<AppEntry>>(emptyList())
    /**
     * Eager sharing starts collecting at construction, so value stays current even with no
     * subscribers; it is an empty list until the first read finishes.
     */
    override val apps: StateFlow<List<AppEntry>> = combine(installed, overrides.all) { entries, overrides ->
        AppMatcher.alphabetical(entries.withOverrides(overrides))
    }.stateIn(scope, SharingStarted.Eagerly, emptyList())

    init {
        if (launcherApps != null) {
            runCatching {
                // Every package event, whatever its arguments, triggers the same full re-read; if
                // registering throws, runCatching swallows it and only the initial read happens.
                launcherApps?.registerCallback(object : LauncherApps.Callback() {
                    override fun onPackageAdded(packageName: String, user: UserHandle) = refreshLater()
                    override fun onPackageRemoved(packageName: String, user: UserHandle) = refreshLater()
                    override fun onPackageChanged(packageName: String, user: UserHandle) = refreshLater()
                    override fun onPackagesAvailable(packageNames: Array<String>, user: UserHandle, replacing: Boolean) = refreshLater()
                    override fun onPackagesUnavailable(packageNames: Array<String>, user: UserHandle, replacing: Boolean) = refreshLater()
                    override fun onPackagesSuspended(packageNames: Array<String>?, user: UserHandle?) = refreshLater()
                    override fun onPackagesUnsuspended(packageNames: Array<String>?, user: UserHandle?) = refreshLater()
                }, Handler(Looper.getMainLooper()))
            }
        }
        // The first read runs asynchronously, so apps and installed stay empty until it completes.
        scope.launch { refresh() }
    }

    override suspend fun snapshot(): List<AppEntry> {
        // An empty list counts as not yet read, so a device with no launchable apps re-reads on
        // every call.
        if (installed.value.isEmpty()) refresh()
        return AppMatcher.alphabetical(installed.value.withOverrides(overrides.all.value))
    }

    private suspend fun refresh() {
        installed.value = withContext(Dispatchers.IO) {
            (launcherApps?.profiles ?: emptyList()).flatMap { readProfile(it) }
        }
    }

    /**
     * Each event cancels the previous pending job, so five package changes 100 ms apart end in one
     * read, 150 ms after the last.
     */
    private fun refreshLater() {
        refreshJob?.cancel()
        refreshJob = scope.launch {
            delay(150)
            refresh()
        }
    }

    // Apps of other profiles are skipped when the profile's serial number cannot be resolved.
    private fun readProfile(user: UserHandle): List<AppEntry> = try {
        // A missing LauncherApps service yields no entries for the profile.
        launcherApps?.getActivityList(null, user).orEmpty().mapNotNull { info ->
            val packageName = info.applicationInfo.packageName
            // The launcher's own activities are left out of the list.
            if (packageName == context.packageName) return@mapNotNull null
            // The own profile is marked with -1, which launch maps back to the current user.
            val userSerial = if (user == Process.myUserHandle()) -1L else user.getSerialNumber(context)
            // For another profile, a negative serial drops the entry, so it can never be mistaken
            // for the own profile's marker.
            if (userSerial < 0L && user != Process.myUserHandle()) return@mapNotNull null
            AppEntry(
                packageName = packageName,
                activityName = info.componentName.className,
                label = info.label.toString(),
                userSerial = userSerial,
                isSuspended = info.applicationInfo.flags and ApplicationInfo.FLAG_SUSPENDED != 0,
            )
        }
    } catch (e: SecurityException) {
        // Treat an unreadable profile as empty rather than fatal.
        Log.w("NCSK", "Could not read apps for $user", e)
        emptyList()
    }
}
