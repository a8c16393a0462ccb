package eu.elderex.launcher.ui.launcher.apps

import android.util.Log
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Local, per-app overrides: a custom label, a custom icon and a visibility tier.
 *
 * Persisted to a single JSON file, written through a temporary file and renamed into place.
 *
 * [onChange] is called with the app key after every committed change, and for every key
 * after [replaceFrom].
 */
class AppOverrides(private val file: File, private val onChange: (String) -> Unit) {

    @Serializable
    internal data class StoredOverride(
        val label: String? = null,
        val icon: StoredIcon? = null,
        // "search_only" | "hidden"; null = visible
        val visibility: String? = null,
    )

    @Serializable
    internal data class StoredIcon(
        val pack: String,
        val drawable: String,
    )

    private val json = Json {
        ignoreUnknownKeys = true
        // Do not persist default fields.
        encodeDefaults = false
    }

    /**
     * Reads the file on the constructing thread; a corrupt or missing file starts empty.
     */
    private val _all = MutableStateFlow<Map<String, AppOverride>>(load())
    val all: StateFlow<Map<String, AppOverride>> = _all.asStateFlow()

    fun label(appKey: String): String? = _all.value[appKey]?.label
    fun icon(appKey: String): PackIcon? = _all.value[appKey]?.icon
    fun setLabel(appKey: String, label: String?) = update(appKey) {
        // Trimmed, so "  Mail " becomes "Mail" and a blank label clears the override.
        it.copy(label = label?.trim()?.takeIf { l -> l.isNotEmpty() })
    }

    fun setIcon(appKey: String, icon: PackIcon?) = update(appKey) { it.copy(icon = icon) }

    fun setVisibility(appKey: String, visibility: AppVisibility) = update(appKey) {
        it.copy(visibility = visibility)
    }

    private fun update(appKey: String, transform: (AppOverride) -> AppOverride) {
        synchronized(this) {
            val current = _all.value
            val next = transform(current[appKey] ?: AppOverride())
            // An identical existing entry means no write and no onChange. An all-empty result for
            // an absent key still saves and notifies.
            if (next == current[appKey]) return
            // All-default entries are removed rather than stored, so the map and file only hold
            // real overrides.
            val updated = if (next.isEmpty) current - appKey else current + (appKey to next)
            _all.value = updated
            save(updated)
        }
        // Outside the lock: notify on the committed state, also when the entry was removed.
        onChange(appKey)
    }

    /**
     * Replace all overrides from a raw overrides JSON, persist them and call [onChange] for
     * every restored key. Same lenient decode as [load]: a corrupt or empty input yields
     * no overrides.
     */
    fun replaceFrom(json: String) {
        // Parsed outside the lock; parse never throws.
        val parsed = parse(json)
        synchronized(this) {
            _all.value = parsed
            save(parsed)
        }
        // Only keys in the new map are notified; keys that existed only before the replace get no
        // call.
        parsed.keys.forEach(onChange)
    }

    private fun load(): Map<String, AppOverride> = runCatching {
        if (!file.exists() || file.length() == 0L) return@runCatching emptyMap()
        parse(file.readText())
    }.getOrDefault(emptyMap())

    /** Decode overrides JSON → map. Lenient: drops blank labels and all-empty entries;
     *  never throws (returns no overrides instead). */
    private fun parse(text: String): Map<String, AppOverride> = runCatching {
        json.decodeFromString(MapSerializer(String.serializer(), StoredOverride.serializer()), text)
            .mapValues { (_, o) ->
                AppOverride(
                    label = o.label?.takeIf { it.isNotBlank() },
                    icon = o.icon?.let { PackIcon(it.pack, it.drawable) },
                    visibility = when (o.visibility) {
                        "search_only" -> AppVisibility.SearchOnly
                        "hidden" -> AppVisibility.Hidden
                        else -> AppVisibility.Visible
                    },
                )
            }
            .filterValues { !it.isEmpty }
    }.getOrDefault(emptyMap())

    private fun save(map: Map<String, AppOverride>) {
        // The new state is already in memory when writing fails; failures are only logged.
        runCatching {
            val stored = map.mapValues { (_, o) ->
                StoredOverride(
                    label = o.label,
                    icon = o.icon?.let { StoredIcon(it.packPackage, it.drawableName) },
                    visibility = when (o.visibility) {
                        // Visible is stored as null and omitted from the file; any unknown string
                        // reads back as Visible.
                        AppVisibility.Visible -> null
                        AppVisibility.SearchOnly -> "search_only"
                        AppVisibility.Hidden -> "hidden"
                    },
                )
            }
            file.parentFile?.mkdirs()
            val tmp = File(file.parentFile, "${file.name}.tmp")
            tmp.writeText(
                json.encodeToString(MapSerializer(String.serializer(), StoredOverride.serializer()), stored)
            )
            // renameTo can fail where the target already exists on some filesystems; the fallback
            // then copies the contents over and removes the temporary file, which is not atomic.
            if (!tmp.renameTo(file)) {
                file.writeText(tmp.readText())
                tmp.delete()
            }
        }.onFailure { Log.w("NCSK", "Could not save app overrides to $file", it) }
    }
}
