/*
 * Runs the shared launcher activity in its Assistant mode.
 */
package eu.elderex.launcher.platform

class AssistantActivity : SharedLauncherActivity(SharedLauncherActivity.LauncherActivityMode.Assistant)
