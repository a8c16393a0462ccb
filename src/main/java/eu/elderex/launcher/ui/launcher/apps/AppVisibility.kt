package eu.elderex.launcher.ui.launcher.apps

/** Where an app shows: in the drawer grid and search, in search only, or nowhere. */
enum class AppVisibility { Visible, SearchOnly, Hidden }
