package eu.elderex.launcher.ui

import eu.elderex.launcher.backup.Backup
import eu.elderex.launcher.feed.FeedService
import eu.elderex.launcher.globalactions.GlobalActions
import eu.elderex.launcher.ui.launcher.calendar.CalDavCache
import eu.elderex.launcher.ui.launcher.surface.home.Music
import eu.elderex.launcher.ui.launcher.surface.home.Notifications
import eu.elderex.launcher.ui.settings.SecretStore
import eu.elderex.launcher.ui.settings.SettingsStore
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

/**
 * Composition root: all of the app's services are Koin singletons.
 * `get()` resolves the SettingsStore defined above for those that depend on it
 * (Notifications and Backup).
 */
val appModule = module {
    // Each single is created once per Koin application, on first request.
    single { SettingsStore(androidContext()) }
    single { SecretStore(androidContext()) }
    single { CalDavCache(androidContext()) }
    single { Music(androidContext()) }
    // Koin resolves get() when this singleton is first created, by type, so the order of
    // definitions does not matter.
    single { Notifications(androidContext(), get()) }
    single { GlobalActions(androidContext()) }
    single { Backup(androidContext(), get()) }
    single { FeedService(androidContext()) }
}
