/*
 * Runs the shared launcher activity in Launcher mode and passes each starting or newly delivered
 * intent, via GestureHandshake.from, to enterHomeTransitionManager with the window; onPause clears
 * that manager.
 */
package eu.elderex.launcher.platform

class LauncherActivity : SharedLauncherActivity(SharedLauncherActivity.LauncherActivityMode.Launcher) {
    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        followNavigationContract(intent)
    }

    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        followNavigationContract(intent)
    }

    fun followNavigationContract(intent: android.content.Intent?) {
        // A null intent skips the resolve call.
        intent?.let { GestureHandshake.from(it) }?.let {
            enterHomeTransitionManager.resolve(it, window)
        }
    }

    override fun onPause() {
        super.onPause()
        enterHomeTransitionManager.clear()
    }
}
