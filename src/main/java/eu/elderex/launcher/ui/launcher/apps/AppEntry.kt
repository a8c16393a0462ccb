package eu.elderex.launcher.ui.launcher.apps

import android.content.ComponentName

/**
 * Immutable UI app model. One instance per launchable activity. Equality
 * by value.
 */
data class AppEntry(
    val packageName: String,
    val activityName: String,
    val label: String,
    /** < 0 when resolved against the primary user */
    val userSerial: Long = -1L,
    val isSuspended: Boolean = false,
    /** Label override, when present */
    val labelOverride: String? = null,
    /** Icon override, when present */
    val icon: PackIcon? = null,
    /** Drawer visibility state, from the app overrides */
    val visibility: AppVisibility = AppVisibility.Visible,
) {
    val componentName: ComponentName get() = ComponentName(packageName, activityName)

    /** Label to display — the override wins */
    val displayLabel: String get() = labelOverride ?: label

    /** True only for entries of the primary user (no user serial). */
    val canManagePackage: Boolean get() = userSerial < 0L

    /** Natural, persistable UI key: `app://<pkg>:<activity>` plus the user serial for secondary profiles */
    val key: String
        get() = if (userSerial >= 0) "app://$packageName:$activityName:$userSerial"
        else "app://$packageName:$activityName"
}
