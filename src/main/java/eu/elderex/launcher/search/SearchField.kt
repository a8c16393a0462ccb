/*
 * A pill-shaped search field that takes every input from SearchFieldState and hoists its edits:
 * typed text goes out through onQueryChange and comes back as state.query. From the mode and style
 * it computes a target corner radius, fill alpha, ink colour and overall visibility, and animates
 * each one. The animated fill and radius style the LauncherCard. The animated ink is provided as
 * LocalContentColor to the glyph, placeholder, text and trailing slot. Focus changes call onFocus
 * or onFocusLost, and the IME Go key calls onSearch; callers can pass their own requester to move
 * focus into the field.
 */
package eu.elderex.launcher.search

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import eu.elderex.launcher.R
import eu.elderex.launcher.design.Metrics
import eu.elderex.launcher.design.Motion
import eu.elderex.launcher.ui.component.LauncherCard
import eu.elderex.launcher.ui.settings.FieldStyle
import eu.elderex.launcher.ui.theme.transparency
import java.util.Locale

/**
 * The pill search bar. Renders in three modes — idle, lifted and open — and in the
 * field styles. Accessories are placed above or below the field depending on
 * [SearchFieldState.accessoriesFirst].
 */
@Composable
fun SearchField(
    state: SearchFieldState,
    onQueryChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    requester: FocusRequester = remember { FocusRequester() },
    onFocus: () -> Unit = {},
    onFocusLost: () -> Unit = {},
    onSearch: (() -> Unit)? = null,
    trailing: @Composable RowScope.() -> Unit = {},
    accessories: @Composable ColumnScope.() -> Unit = {},
) {
    val placeholder = stringResource(R.string.search_bar_placeholder)
    // Idle and transparent together pick the exceptional branches in the radius, fill and ink
    // choices below.
    val idle = state.mode == SearchFieldMode.Idle
    val transparent = state.style == FieldStyle.Transparent

    // Idle on transparent uses the field radius; lifted climbs to the card radius,
    // anything else settles to the button radius.
    val radius = when {
        idle && transparent -> Metrics.fieldRadius
        state.mode == SearchFieldMode.Lifted -> Metrics.cardRadius
        else -> Metrics.buttonRadius
    }
    // The label strings only name each animation for tooling; changing a target restarts that
    // tween from the current value.
    val cornerRadius by animateDpAsState(radius, Motion.tween(320), label = "field-lift")

    // The branch order matters: Open is checked first, so an open transparent field still gets the
    // theme's panel alpha. Examples: Solid lifted gives 1, transparent idle gives 0, and
    // transparent lifted gives 1.
    val panelAlpha = when {
        state.mode == SearchFieldMode.Open -> MaterialTheme.transparency.panel
        !transparent -> 1f
        idle -> 0f
        else -> 1f
    }
    // The animated fill drives the card's colour alpha, its panel alpha and the shadow gate, so
    // all three fade together.
    val fillMix by animateFloatAsState(panelAlpha, Motion.tween(200), label = "field-fill")

    // Ink follows the theme, except idle on the transparent style: white, or
    // translucent black when the content behind is dark-on-light.
    val targetInk = when {
        // An opaque style always uses theme ink. A transparent field uses theme ink too once it is
        // lifted or open.
        !transparent -> MaterialTheme.colorScheme.onSurface
        idle -> if (state.darkContent) Color(0f, 0f, 0f, 0.7f) else Color.White
        else -> MaterialTheme.colorScheme.onSurface
    }
    val ink by animateColorAsState(targetInk, Motion.tween(200), label = "field-ink")
    // The hidden style fades the field out while idle.
    val alpha by animateFloatAsState(
        if (state.style == FieldStyle.Hidden && idle) 0f else 1f,
        Motion.tween(120),
        label = "field-visible",
    )

    // Alpha only hides the column visually; the field and its accessories keep their layout space
    // while faded to 0.
    Column(
        modifier = modifier.alpha(alpha),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // This check and the one at the bottom are mutually exclusive, so accessories are composed
        // exactly once, either above or below the card.
        if (state.accessoriesFirst) accessories()

        // The colour alpha is clamped to 0..1 while panelAlpha receives the raw animated value.
        // The shadow stays off until the fill is at least 0.99, so a fade from 0 to 1 gets no
        // shadow until it is nearly opaque. An open field whose panel transparency is below 0.99
        // gets no shadow at all.
        LauncherCard(
            color = MaterialTheme.colorScheme.surface.copy(alpha = fillMix.coerceIn(0f, 1f)),
            shape = RoundedCornerShape(cornerRadius),
            panelAlpha = fillMix,
            shadowStrength = if (fillMix >= 0.99f) state.shadow else 0f,
            borderWidth = 0.dp,
        ) {
            // Providing the animated ink here lets the trailing slot pick up the same colour
            // without being passed it.
            CompositionLocalProvider(LocalContentColor provides ink) {
                Row(
                    modifier = Modifier
                        .height(Metrics.fieldHeight),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // The controller is read during composition because the focus callback below
                    // runs outside composition, where composition locals can't be read.
                    val keyboard = LocalSoftwareKeyboardController.current
                    // The glyph has no description because it is decorative; the text field
                    // carries the spoken label. It is tinted at 70 % of the animated ink.
                    Icon(
                        painter = painterResource(R.drawable.search_24px),
                        contentDescription = null,
                        modifier = Modifier
                            .padding(start = Metrics.fieldGlyphStart, end = Metrics.fieldGlyphEnd)
                            .size(Metrics.fieldGlyph),
                        tint = ink.copy(alpha = 0.7f),
                    )
                    // weight(1f) gives this box all the width left after the glyph and the
                    // trailing row. The placeholder and the text field share the box, and the
                    // field is drawn on top.
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                        // Placeholder: 12.5 sp, 500 weight, 0.18 em tracking, 50 % ink.
                        if (state.query.isEmpty()) {
                            // Locale.ROOT keeps the uppercasing independent of the device
                            // language, so locale-specific case rules such as the Turkish dotted i
                            // don't change the label.
                            Text(
                                text = placeholder.uppercase(Locale.ROOT),
                                modifier = Modifier.fillMaxWidth(),
                                textAlign = TextAlign.Center,
                                color = ink.copy(alpha = 0.5f),
                                style = MaterialTheme.typography.labelLarge.copy(
                                    fontSize = 12.5.sp,
                                    fontWeight = FontWeight.Medium,
                                    letterSpacing = 0.18.em,
                                ),
                            )
                        }
                        // The field is controlled: it shows only state.query, so a caller that
                        // ignores onQueryChange leaves the text unchanged. Go invokes onSearch
                        // when one is given and otherwise does nothing.
                        BasicTextField(
                            value = state.query,
                            onValueChange = onQueryChange,
                            readOnly = state.readOnly,
                            singleLine = true,
                            textStyle = MaterialTheme.typography.bodyLarge.copy(
                                fontSize = 16.sp,
                                color = ink,
                            ),
                            keyboardOptions = KeyboardOptions(
                                capitalization = KeyboardCapitalization.None,
                                autoCorrectEnabled = false,
                                keyboardType = KeyboardType.Text,
                                imeAction = ImeAction.Go,
                            ),
                            keyboardActions = KeyboardActions(onGo = { onSearch?.invoke() }),
                            cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                            modifier = Modifier
                                .onFocusChanged {
                                    // Gaining focus reports it and then asks for the soft
                                    // keyboard; the call is skipped when no controller is
                                    // available.
                                    if (it.isFocused) {
                                        onFocus()
                                        keyboard?.show()
                                    } else {
                                        // Any focus state other than focused counts as lost, so
                                        // the caller can drop out of the open mode.
                                        onFocusLost()
                                    }
                                }
                                .focusRequester(requester)
                                .fillMaxWidth()
                                .semantics(mergeDescendants = false) {
                                    // The placeholder doubles as the field's accessibility label,
                                    // because the visible placeholder text is a separate node that
                                    // disappears once a query is typed.
                                    contentDescription = placeholder
                                },
                        )
                    }
                    // The trailing slot sits at the row's end with its own end padding and is
                    // centred vertically with the field.
                    Row(
                        modifier = Modifier.padding(end = Metrics.fieldMenuEnd),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        trailing()
                    }
                }
            }
        }

        if (!state.accessoriesFirst) accessories()
    }
}
