package eu.elderex.launcher.ui.settings

import android.content.Context

/** The CalDAV password, kept in its own private preferences file rather than in [Settings]. */
class SecretStore(context: Context) {
    private val prefs = context.getSharedPreferences("secrets", Context.MODE_PRIVATE)

    var caldavPassword: String
        get() = prefs.getString("caldav_password", "") ?: ""
        set(value) { prefs.edit().putString("caldav_password", value).apply() }
}
