package eu.elderex.launcher.ui.launcher.surface

/** Device-wide actions a gesture can run through GlobalActions. */
enum class SystemAction { Notifications, QuickSettings, Recents, PowerMenu, ScreenLock }
