package eu.elderex.launcher.ui.launcher.apps

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.IncrementalStatesInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherActivityInfoInternal
import android.content.pm.LauncherApps
import android.content.pm.PackageInfo
import android.os.Process
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import eu.elderex.launcher.ui.icon.IconLoader
import eu.elderex.launcher.ui.icon.IconPacks
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** Shared set-up for the tests of the app menu, customising, hiding and the icon provider. */
object AppsTestKit {
    const val MAIL = "com.example.mail"

    val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * Robolectric keeps static state between tests: drop the process-wide registry, revision,
     * icon loader and pack index, then start them on this test's application.
     */
    fun fresh() {
        for ((owner, fields) in listOf(
            AppRegistry::class.java to listOf("appContext", "sourceInstance", "overridesInstance"),
            CustomizationRevision::class.java to listOf("appContext"),
            IconLoader::class.java to listOf("instance"),
        )) fields.forEach { ReflectionHelpers.setStaticField(owner, it, null) }
        ReflectionHelpers.getField<MutableMap<*, *>>(IconPacks, "packIndexes").clear()
        AppRegistry.init(app)
        // A host for composables in tests: registered as the manifest would.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    }

    /** Installs a launchable app ([LauncherApps] and package manager), before the registry reads the list. */
    fun installApp(label: String = "Mail", pkg: String = MAIL, context: Context = app) {
        val appInfo = ApplicationInfo().apply { packageName = pkg; name = pkg; nonLocalizedLabel = label }
        val activity = ActivityInfo().apply {
            packageName = pkg
            name = "$pkg.MainActivity"
            nonLocalizedLabel = label
            applicationInfo = appInfo
        }
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = appInfo
            activities = arrayOf(activity)
        })
        val internal = LauncherActivityInfoInternal(activity, IncrementalStatesInfo(false, 1f, 0L), Process.myUserHandle())
        val info = ReflectionHelpers.callConstructor(
            LauncherActivityInfo::class.java,
            ClassParameter.from(Context::class.java, context),
            ClassParameter.from(LauncherActivityInfoInternal::class.java, internal),
        )
        shadowOf(context.getSystemService(LauncherApps::class.java)).addActivity(Process.myUserHandle(), info)
    }

    /** The entry of [pkg] as the registry now lists it (overrides applied). */
    fun entry(pkg: String = MAIL): AppEntry =
        runBlocking { AppRegistry.source().snapshot() }.first { it.packageName == pkg }
}
