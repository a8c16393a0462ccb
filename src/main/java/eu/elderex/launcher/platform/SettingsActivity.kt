package eu.elderex.launcher.platform

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.view.WindowCompat
import androidx.navigation3.runtime.NavKey
import eu.elderex.launcher.ui.settings.about.AboutSettingsRoute
import eu.elderex.launcher.ui.settings.backup.BackupSettingsRoute

class SettingsActivity : AppCompatActivity() {

    /**
     * Held in Compose state so that reassigning it in onNewIntent recomposes SettingsNavigation
     * with the new route.
     */
    var openingRoute by mutableStateOf<NavKey?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        openingRoute = routeFrom(intent)

        WindowCompat.enableEdgeToEdge(window)
        setContent { SettingsNavigation(openingRoute) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later reads of intent see this one, not the launch
        // intent.
        setIntent(intent)
        // Retarget the already-running screen to the requested route.
        openingRoute = routeFrom(intent)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Re-requested each time focus returns.
        if (hasFocus) requestPeakFrameRate(this)
    }

    /**
     * Returns null for a missing intent, a missing action or any unknown action.
     */
    fun routeFrom(intent: Intent?): NavKey? {
        return when (intent?.action) {
            ACTION_BACKUP -> BackupSettingsRoute
            ACTION_ABOUT -> AboutSettingsRoute
            else -> null
        }
    }

    companion object {
        private const val ACTION_BACKUP = "eu.elderex.launcher.action.SETTINGS_BACKUP"
        private const val ACTION_ABOUT = "eu.elderex.launcher.action.SETTINGS_ABOUT"
    }
}
