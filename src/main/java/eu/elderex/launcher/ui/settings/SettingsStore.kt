/*
 * Wraps the settings store and adds file backup. Reads go through data or observe, and writes go
 * through edit (fire-and-forget) or update (suspending). backup writes the current snapshot to
 * settings.json, and restore reads that file back and replaces all stored settings.
 */
package eu.elderex.launcher.ui.settings

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class SettingsStore(private val context: Context) {

    /**
     * SupervisorJob keeps one failed edit from cancelling later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val data: Flow<Settings> = context.settingsDataStore.data

    /**
     * Emits only when the selected value changes.
     */
    fun <T : Any> observe(block: (Settings) -> T) = data.map(block).distinctUntilChanged()

    /**
     * Returns before the write completes.
     */
    fun edit(block: (Settings) -> Settings) {
        scope.launch {
            context.settingsDataStore.updateData(block)
        }
    }

    suspend fun update(block: (Settings) -> Settings): Settings {
        return context.settingsDataStore.updateData(block)
    }

    suspend fun backup(dir: File) {
        // first() takes one current snapshot.
        val settings = data.first()
        val file = File(dir, "settings.json")
        FileOutputStream(file).use { out -> SettingsSerializer().writeTo(settings, out) }
    }

    suspend fun restore(dir: File) {
        val file = File(dir, "settings.json")
        // Without a backup file, the stored settings stay untouched.
        if (!file.exists()) return
        try {
            FileInputStream(file).use { ins ->
                val settings = SettingsSerializer().readFrom(ins)
                context.settingsDataStore.updateData { settings }
            }
        } catch (e: Throwable) {
            Log.e("NCSK", "cannot restore settings", e)
        }
    }
}
