package eu.elderex.launcher.ui.launcher.apps

import android.content.Context
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The single assembler of app data.
 *
 * Every screen takes its instances from here and never creates its own [AppSource] or [AppOverrides];
 * otherwise one package's label, icon, hidden state and bucket could briefly differ between screens.
 *
 * It only guarantees one instance of each kind of data in the whole process.
 */
object AppRegistry {

    @Volatile private var appContext: Context? = null

    @Volatile private var sourceInstance: AppSource? = null

    @Volatile private var overridesInstance: AppOverrides? = null

    /** Must be called once, synchronously, before any screen reaches the registry. */
    fun init(context: Context) {
        // The unlocked check is a fast path. After the first call, later calls and their contexts
        // are ignored.
        if (appContext != null) return
        synchronized(this) {
            if (appContext == null) {
                // Only the application context is kept, so this process-wide object never holds on
                // to an activity.
                appContext = context.applicationContext
                CustomizationRevision.init(context.applicationContext)
            }
        }
    }

    /**
     * The one app-wide overrides layer.
     *
     * Each write announces its package through [CustomizationRevision], so layers derived from it refresh too.
     */
    fun overrides(): AppOverrides =
        overridesInstance ?: synchronized(this) {
            overridesInstance ?: AppOverrides(File(context().filesDir, "ncsk/app-overrides.json")) { key ->
                CustomizationRevision.bump(key.removePrefix("app://").substringBefore(':'))
            }.also { overridesInstance = it }
        }

    /** The one app-wide source of installed apps. It is never released while the app runs. */
    fun source(): AppSource =
        sourceInstance ?: synchronized(this) {
            // overrides() takes the same lock again here; this is fine because synchronized is
            // reentrant.
            sourceInstance ?: AppSourceImpl(
                context = context(),
                overrides = overrides(),
                scope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
            ).also { sourceInstance = it }
        }

    /**
     * Throws IllegalStateException if init has not run yet.
     */
    private fun context(): Context =
        checkNotNull(appContext) { "AppRegistry.init(context) must run before the app registry is used" }
}
