package eu.elderex.launcher.ui.settings

import kotlinx.serialization.Serializable

/**
 * What a home gesture does.
 * Typed with a hand-written serializer so the JSON format stays stable; unknown types degrade to
 * [NoAction].
 */
@Serializable(with = GestureActionSerializer::class)
sealed interface GestureAction {
    /**
     * Each case needs a type string in GestureActionSerializer; one missing from deserialize reads
     * back as NoAction.
     */
    data object NoAction : GestureAction
    data object Notifications : GestureAction
    data object QuickSettings : GestureAction
    data object NotificationsOrQuickSettings : GestureAction
    data object ScreenLock : GestureAction
    data object Search : GestureAction
    data object PowerMenu : GestureAction
    data object Recents : GestureAction
    data class Feed(val provider: String? = null) : GestureAction

    /** Launch target identified by [key]. */
    data class Launch(val key: String?) : GestureAction
}
