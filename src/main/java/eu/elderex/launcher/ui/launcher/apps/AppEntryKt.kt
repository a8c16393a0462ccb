@file:JvmName("AppEntryKt")

package eu.elderex.launcher.ui.launcher.apps

/** Apps that get a slot in the drawer grid: only [AppVisibility.Visible] ones. */
fun List<AppEntry>.visibleInGrid(): List<AppEntry> = filter { it.visibility == AppVisibility.Visible }

/** Apps searchable by name: everything except [AppVisibility.Hidden]. */
fun List<AppEntry>.visibleInSearch(): List<AppEntry> = filter { it.visibility != AppVisibility.Hidden }

/** Rebuilds an [AppEntry] from an `app://` key; `null` for anything else or an incomplete key. */
fun ncskAppFromKey(key: String): AppEntry? {
    if (!key.startsWith("app://")) return null
    val parts = key.removePrefix("app://").split(':')
    if (parts.size < 2) return null
    val pkg = parts[0]
    val act = parts[1]
    if (pkg.isEmpty() || act.isEmpty()) return null
    val label = pkg.substringAfterLast('.')
    val serial = parts.getOrNull(2)?.toLongOrNull() ?: -1L
    return AppEntry(packageName = pkg, activityName = act, label = label, userSerial = serial)
}

/**
 * Applies the [overrides] (keyed by [AppEntry.key]): sets `labelOverride`,
 * `icon` and `visibility`. Entries without an override are kept unchanged;
 * an empty map returns the list as is.
 */
fun List<AppEntry>.withOverrides(overrides: Map<String, AppOverride>): List<AppEntry> {
    if (overrides.isEmpty()) return this
    return map { app ->
        val ov = overrides[app.key] ?: return@map app
        app.copy(labelOverride = ov.label, icon = ov.icon, visibility = ov.visibility)
    }
}
