/*
 * Lets the user pick the action for a gesture and reports the choice through onSelect.
 * GestureActionSheet shows one of three views, chosen by two remembered flags: the main action
 * list, an app picker, or a feed-provider picker. Picking the Launch or Feed row only sets a flag
 * to open its sub-picker. The sub-picker then reports the final action and clears the flag, and
 * Cancel clears it without reporting. ActionChoice draws every row with its selected styling, and
 * actionLabel turns an action into its display text, naming a launch target from the resolved
 * apps.
 */
package eu.elderex.launcher.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import eu.elderex.launcher.R
import eu.elderex.launcher.design.Metrics
import eu.elderex.launcher.design.Space
import eu.elderex.launcher.design.Tokens
import eu.elderex.launcher.feed.discoverFeedProviders
import eu.elderex.launcher.settings.kit.Setting
import eu.elderex.launcher.ui.launcher.apps.AppEntry
import eu.elderex.launcher.ui.settings.GestureAction

/**
 * Picker for a gesture action: a "none" row, then the actions grouped by [GestureSections] with a
 * header per group, plus sub-pickers for the app to launch and the feed provider.
 */
@Composable
fun GestureActionSheet(
  title: String,
  actions: List<GestureAction>,
  selected: GestureAction,
  resolvedApps: List<AppEntry>,
  onSelect: (GestureAction, AppEntry?) -> Unit,
  onDismiss: () -> Unit,
) {
  // These flags are only set to true from rows of the main list, which is hidden while either flag
  // is set, so at most one of them is true at a time.
  var pickingApp by remember { mutableStateOf(false) }
  var pickingProvider by remember { mutableStateOf(false) }
  Column(
    Modifier.fillMaxWidth(),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    Text(
      title.uppercase(),
      Modifier.padding(horizontal = Space.l, vertical = Space.s),
      color = Tokens.colors.dimFg,
      style = MaterialTheme.typography.labelMedium,
    )
    // Branch order matters: pickingApp is tested first, and the main list shows only when neither
    // flag is set.
    when {
      pickingApp -> {
        Box(
          Modifier.fillMaxWidth().heightIn(min = 240.dp, max = 480.dp),
          contentAlignment = Alignment.TopStart,
        ) {
          AppPicker(
            { app ->
              pickingApp = false
              // The flag is cleared before onSelect, so if the caller keeps this composable shown,
              // it falls back to the main list. The picked AppEntry is passed along with the
              // Launch action built from its key.
              onSelect(GestureAction.Launch(app.key), app)
            },
            Modifier.fillMaxWidth().fillMaxHeight(),
            PaddingValues(bottom = Space.l),
          )
        }
        // Cancel only clears the flag; onSelect is not called, so the current selection stays as
        // it was.
        Setting(stringResource(R.string.action_cancel), onClick = { pickingApp = false })
      }
      pickingProvider -> {
        // Provider picker: installed feed providers, listed by app label. Tapping one selects
        // GestureAction.Feed(pkg).
        val context = LocalContext.current
        // Keyed on context, so discovery runs once for that context rather than on every
        // recomposition, and the list does not refresh while it stays composed.
        val providers = remember(context) { discoverFeedProviders(context) }
        if (providers.isEmpty()) {
          Text(
            "No feed providers installed.",
            Modifier.padding(horizontal = Space.l, vertical = Space.s),
          )
        } else {
          LazyColumn(
            Modifier.fillMaxWidth().heightIn(max = 480.dp),
            contentPadding = PaddingValues(bottom = Space.l),
          ) {
            // If the application info or label lookup throws, runCatching falls back to the raw
            // package name as the row label. Each label is remembered per package.
            items(providers) { pkg ->
              val label = remember(pkg) { runCatching { context.packageManager.getApplicationLabel(context.packageManager.getApplicationInfo(pkg, 0)).toString() }.getOrDefault(pkg) }
              // The selected flag is always false, so the currently chosen provider is never
              // marked in this list.
              ActionChoice(label, selected = false) {
                pickingProvider = false
                onSelect(GestureAction.Feed(pkg), null)
              }
            }
          }
        }
        Setting(stringResource(R.string.action_cancel), onClick = { pickingProvider = false })
      }
      else ->
        LazyColumn(
          Modifier.fillMaxWidth().heightIn(max = 480.dp),
          contentPadding = PaddingValues(bottom = Space.l),
        ) {
          // The "none" row always comes first, outside any group. NoAction is filtered out of the
          // groups below, so it does not appear twice.
          item {
            ActionChoice(
              stringResource(R.string.gesture_action_none),
              selected is GestureAction.NoAction,
            ) {
              onSelect(GestureAction.NoAction, null)
            }
          }
          // Each group in its fixed order, a header before it, and the actions of [actions] that
          // [GestureSections] puts in it.
          GestureGroup.entries.forEach { group ->
            val items = actions.filter { it !is GestureAction.NoAction && GestureSections.sectionOf(it) == group }
            // A group with no matching actions is skipped, so no header is shown without rows
            // under it.
            if (items.isEmpty()) return@forEach
            item {
              Text(
                stringResource(GestureSections.titleId(group)).uppercase(),
                Modifier.padding(start = Space.l, top = Space.m, end = Space.l, bottom = Space.xxs),
                color = Tokens.colors.dimFg,
                style = MaterialTheme.typography.labelMedium,
              )
            }
            // Launch and Feed rows only open their sub-pickers. Every other action calls onSelect
            // directly with a null app. Those actions are marked selected by class equality, and
            // each object has its own class. For example, selected = Recents against the Recents
            // row gives equal classes, so that row is checked.
            items(items) { action ->
              when (action) {
                is GestureAction.Launch ->
                  ActionChoice(
                    stringResource(R.string.gesture_action_launch_select_app),
                    selected is GestureAction.Launch,
                  ) {
                    pickingApp = true
                  }
                is GestureAction.Feed -> ActionChoice(stringResource(R.string.gesture_action_feed), selected is GestureAction.Feed) { pickingProvider = true }
                else -> ActionChoice(actionLabel(action, resolvedApps), selected::class == action::class && selected !is GestureAction.Launch) { onSelect(action, null) }
              }
            }
          }
        }
    }
  }
}

/**
 * A selected row gets the accent colour at 0.2 alpha as its background and a check icon in the
 * control slot. An unselected row is transparent with an empty slot.
 */
@Composable
fun ActionChoice(title: String, selected: Boolean, onClick: () -> Unit) =
  Setting(
    title,
    onClick = onClick,
    surfaceColor = if (selected) Tokens.colors.accent.copy(alpha = 0.2f) else Color.Transparent,
    control = {
      if (selected) {
        // The content description is null, so only the row title identifies the choice.
        Icon(
          painterResource(R.drawable.check_24px),
          null,
          Modifier.size(Metrics.icon),
          tint = Tokens.colors.accent,
        )
      }
    },
  )

/**
 * Maps an action to its display string; null is treated like NoAction. A Launch action shows the
 * label of the first app in apps whose key matches, or the generic launch text when none matches.
 */
@Composable
fun actionLabel(action: GestureAction?, apps: List<AppEntry>): String =
  when (action) {
    null, GestureAction.NoAction -> stringResource(R.string.gesture_action_none)
    is GestureAction.Feed -> stringResource(R.string.gesture_action_feed)
    is GestureAction.Launch ->
      apps.firstOrNull { it.key == action.key }?.displayLabel ?: stringResource(R.string.gesture_action_launch_app)
    // The remaining actions are objects, matched by equality.
    GestureAction.Search -> stringResource(R.string.gesture_action_open_search)
    GestureAction.Notifications -> stringResource(R.string.gesture_action_notifications)
    GestureAction.NotificationsOrQuickSettings -> stringResource(R.string.gesture_action_notifications_or_quick_settings)
    GestureAction.QuickSettings -> stringResource(R.string.gesture_action_quick_settings)
    GestureAction.Recents -> stringResource(R.string.gesture_action_recents)
    GestureAction.PowerMenu -> stringResource(R.string.gesture_action_power_menu)
    GestureAction.ScreenLock -> stringResource(R.string.gesture_action_lock_screen)
  }
