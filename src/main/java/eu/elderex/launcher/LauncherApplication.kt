/*
 * Application entry point that, on process start, installs crash logging, initializes four
 * singletons with the application context, and then starts Koin with appModule. The class is also
 * a coroutine scope on the main dispatcher. Its supervisor job keeps one failing child from
 * cancelling the others.
 */
package eu.elderex.launcher

import android.app.Application
import eu.elderex.launcher.platform.installCrashLog
import eu.elderex.launcher.ui.appModule
import eu.elderex.launcher.ui.launcher.apps.AppRegistry
import eu.elderex.launcher.ui.launcher.apps.CustomizationRevision
import eu.elderex.launcher.ui.launcher.calendar.CalendarSync
import eu.elderex.launcher.ui.launcher.contacts.Contacts
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin
import org.koin.core.logger.Level

class LauncherApplication : Application(), CoroutineScope {

    /**
     * SupervisorJob means a failed child coroutine cancels neither the scope nor its sibling
     * coroutines.
     */
    private val appJob: CompletableJob = SupervisorJob()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main.immediate + appJob

    override fun onCreate() {
        super.onCreate()
        installCrashLog(this)
        // The singletons are initialized before startKoin runs, so no Koin module is available
        // during their init calls.
        startSingletons()
        startKoin {
            androidLogger(Level.NONE)
            androidContext(this@LauncherApplication)
            modules(appModule)
        }
    }

    fun startSingletons() {
        CustomizationRevision.init(this)
        AppRegistry.init(this)
        Contacts.init(this)
        CalendarSync.init(this)
    }
}
