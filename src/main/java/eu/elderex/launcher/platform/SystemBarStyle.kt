/*
 * Groups the light-appearance and hide flags for the status and navigation bars.
 */
package eu.elderex.launcher.platform

data class SystemBarStyle(
    val lightStatus: Boolean,
    val lightNavigation: Boolean,
    val hideStatus: Boolean,
    val hideNavigation: Boolean,
)
