package eu.elderex.launcher.ui.launcher.apps

import kotlinx.coroutines.flow.StateFlow

/**
 * Abstracts "where does the app list come from" so that UI code does not depend on
 * how the list is read or customized ([AppOverrides]).
 */
interface AppSource {
    /** Launchable apps across all user profiles, with overrides applied, sorted alphabetically. */
    val apps: StateFlow<List<AppEntry>>

    /**
     * Fallback for consumers that cannot observe the flow. Returns the current list,
     * reading the installed apps first if nothing has been read yet.
     */
    suspend fun snapshot(): List<AppEntry>
}
