package eu.elderex.launcher.ui.launcher.apps

import android.content.Context
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * 唯一的应用数据装配器。
 *
 * 各页面都从这里拿实例，不要各自重新实例化 [AppSource] 或 [AppOverrides]；否则同一个包名的 label、图标、
 * 是否隐藏、bucket 归属会在不同页面短暂出现分叉。
 *
 * 只保证“整个进程里每类数据只有一个实例”。
 */
object AppRegistry {

    @Volatile private var appContext: Context? = null

    @Volatile private var sourceInstance: AppSource? = null

    @Volatile private var overridesInstance: AppOverrides? = null

    /** 必须在任何页面触达 registry 前同步调用一次。 */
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
     * 全局唯一的应用覆盖层。
     *
     * 每次写入时把对应包名通过 [CustomizationRevision] 广播出去，让依赖它的派生层也刷新。
     */
    fun overrides(): AppOverrides =
        overridesInstance ?: synchronized(this) {
            overridesInstance ?: AppOverrides(File(context().filesDir, "ncsk/app-overrides.json")) { key ->
                CustomizationRevision.bump(key.removePrefix("app://").substringBefore(':'))
            }.also { overridesInstance = it }
        }

    /** 全局唯一的应用安装来源。应用生命周期内不会释放。 */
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
