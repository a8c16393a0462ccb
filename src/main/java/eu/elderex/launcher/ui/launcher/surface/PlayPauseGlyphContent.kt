package eu.elderex.launcher.ui.launcher.surface

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import eu.elderex.launcher.ui.launcher.surface.home.NowPlaying

// Draws the play/pause glyph for [track] in [accent] at the given size; the
// color handed to the content is not used.
internal fun playPauseGlyphContent(
    track: NowPlaying,
    accent: Color,
): @Composable (Dp, Color) -> Unit = { size, _ ->
    PlayPauseGlyph(track.isPlaying, accent, size)
}
