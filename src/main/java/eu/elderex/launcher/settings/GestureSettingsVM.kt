/*
 * Builds the gesture settings screen state by combining stored settings, the installed-app list
 * and a refresh counter, and writes gesture choices back through the settings store. Each emission
 * maps the seven gesture slots to their stored actions, resolves Launch targets against the app
 * list and checks accessibility again. Bumping the counter forces that check to run again without
 * any settings or app change.
 */
package eu.elderex.launcher.settings

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import eu.elderex.launcher.ui.accessibility.AccessibilityBridge
import eu.elderex.launcher.ui.launcher.GestureSlot
import eu.elderex.launcher.ui.launcher.apps.AppEntry
import eu.elderex.launcher.ui.launcher.apps.AppRegistry
import eu.elderex.launcher.ui.settings.GestureAction
import eu.elderex.launcher.ui.settings.Settings
import eu.elderex.launcher.ui.settings.SettingsStore

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class GestureSettingsVM : ViewModel(), KoinComponent {
	val store: SettingsStore by inject()
	private val ctx: Context by inject()

	/**
	 * Its value is never read. Incrementing it makes combine emit again, and the accessibility
	 * check runs only when the combine block runs.
	 */
	private val refreshTick = MutableStateFlow(0)

	/**
	 * Starts from a default GestureSettingsState and stops collecting as soon as no subscriber
	 * remains.
	 */
	val state: StateFlow<GestureSettingsState> = combine(
		store.data,
		AppRegistry.source().apps,
		refreshTick,
	) { settings, apps, _ ->
		val accessibility = AccessibilityBridge.isEnabled(ctx)
		val assignments = mapOf(
			GestureSlot.Down to settings.swipeDown,
			GestureSlot.Left to settings.swipeLeft,
			GestureSlot.Right to settings.swipeRight,
			GestureSlot.Up to settings.swipeUp,
			GestureSlot.DoubleTap to settings.doubleTap,
			GestureSlot.LongPress to settings.longPress,
			GestureSlot.Home to settings.homeButton,
		)
		val byKey = apps.associateBy { it.key }
		// Keeps each Launch key once, so an app on both Up and Home yields one entry. Keys with no
		// matching app are dropped.
		val resolvedApps = assignments.values.mapNotNull { (it as? GestureAction.Launch)?.key }
			.distinct()
			.mapNotNull { byKey[it] }
		GestureSettingsState(
			accessibilityGranted = accessibility,
			actions = assignments,
			resolvedApps = resolvedApps,
		)
	}.stateIn(viewModelScope, SharingStarted.WhileSubscribed(), GestureSettingsState())

	/**
	 * The app argument is ignored, and only the action is stored in the field for the given slot.
	 */
	fun assign(slot: GestureSlot, action: GestureAction, @Suppress("UNUSED_PARAMETER") app: AppEntry?) {
		store.edit {
			when (slot) {
				GestureSlot.Down -> it.copy(swipeDown = action)
				GestureSlot.Up -> it.copy(swipeUp = action)
				GestureSlot.Left -> it.copy(swipeLeft = action)
				GestureSlot.Right -> it.copy(swipeRight = action)
				GestureSlot.DoubleTap -> it.copy(doubleTap = action)
				GestureSlot.LongPress -> it.copy(longPress = action)
				GestureSlot.Home -> it.copy(homeButton = action)
			}
		}
	}

	fun refreshAccessibility() {
		refreshTick.value++
	}

	fun openAccessibilitySettings() {
		AccessibilityBridge.openSettings(ctx)
	}
}
