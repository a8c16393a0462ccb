package eu.elderex.launcher.search

/** The search field's modes: resting on the home screen, lifted while it is touched, and open. */
enum class SearchFieldMode { Idle, Lifted, Open }
