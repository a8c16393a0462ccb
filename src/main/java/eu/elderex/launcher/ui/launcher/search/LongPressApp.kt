/*
 * Long-press action that takes no arguments and hands its captured app entry to onAppLongPress.
 */
package eu.elderex.launcher.ui.launcher.search

import eu.elderex.launcher.ui.launcher.apps.AppEntry

internal class LongPressApp(
    private val onAppLongPress: (AppEntry) -> Unit,
    private val app: AppEntry,
) : () -> Unit {
    override fun invoke() {
        onAppLongPress(app)
    }
}
