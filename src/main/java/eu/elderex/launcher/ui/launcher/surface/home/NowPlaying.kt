/*
 * Immutable snapshot of media playback: track text, play state, progress, available skips and the
 * player's package.
 */
package eu.elderex.launcher.ui.launcher.surface.home

data class NowPlaying(
    val title: String,
    val artist: String?,
    val isPlaying: Boolean,
    val position: Long,
    val duration: Long,
    val canSkipNext: Boolean,
    val canSkipPrevious: Boolean,
    val playerPackage: String
)
