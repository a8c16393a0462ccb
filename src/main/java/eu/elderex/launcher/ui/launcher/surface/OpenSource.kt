package eu.elderex.launcher.ui.launcher.surface

/** How the open panel was opened: by a tap/binding at once, or dragged in by the finger. */
enum class OpenSource { Tap, Drag }
