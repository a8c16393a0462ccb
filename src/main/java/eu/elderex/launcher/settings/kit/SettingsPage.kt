package eu.elderex.launcher.settings.kit

import androidx.activity.compose.LocalActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import eu.elderex.launcher.design.Space
import eu.elderex.launcher.design.Tokens
import eu.elderex.launcher.design.navStack

/**
 * The settings screen root: a [Scaffold] with the window background, an optional
 * FAB, a [SettingsHeader] (title + back action) as the first list item, and
 * the screen's cards as [listContent] below it.
 *
 * Back navigation is wired here once: the back action pops the nav stack, or
 * forwards the back press to the host activity when only one entry is left.
 */
@Suppress("FunctionName")
@Composable
fun SettingsPage(
    title: String,
    floatingActionButton: @Composable () -> Unit = {},
    /** Trailing action row pinned to the header. */
    headerActions: @Composable RowScope.() -> Unit = {},
    state: LazyListState = rememberLazyListState(),
    verticalArrangement: Arrangement.Vertical = Arrangement.spacedBy(18.dp),
    listContent: LazyListScope.() -> Unit,
) {
    // Both locals are read here in composition because onBack runs later as a plain callback,
    // where CompositionLocal values cannot be read.
    val backStack = navStack.current
    val hostActivity = LocalActivity.current
    Scaffold(
        floatingActionButton = {
            AnimatedVisibility(
                visible = true,
                enter = scaleIn(),
                exit = scaleOut(),
            ) { floatingActionButton() }
        },
        containerColor = Tokens.colors.windowBg,
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = state,
            contentPadding = PaddingValues(
                start = Space.m,
                top = innerPadding.calculateTopPadding() + 6.dp,
                end = Space.m,
                bottom = innerPadding.calculateBottomPadding() + Space.m,
            ),
            verticalArrangement = verticalArrangement,
        ) {
            // As a list item, the header scrolls away with the cards rather than staying pinned.
            item {
                // Popping only while more than one entry remains keeps the stack from being
                // emptied. At the last entry the back press goes to the host activity instead, and
                // nothing happens if there is no activity.
                SettingsHeader(
                    title = title,
                    modifier = Modifier.padding(bottom = 6.dp),
                    onBack = {
                        if (backStack.size > 1) backStack.removeLastOrNull()
                        else hostActivity?.onBackPressed()
                    },
                    trailing = { headerActions() },
                )
            }
            // The header takes index 0, so every item added here sits one index higher in state
            // than its position within listContent.
            listContent()
        }
    }
}
