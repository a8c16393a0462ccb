/*
 * Converts each GestureAction to and from a JSON object whose "type" string names the action, with
 * Feed adding an optional "provider" and Launch a "key". Writing needs a JSON encoder and fails
 * otherwise, while reading falls back to NoAction for any input it can't map. The stored type
 * strings differ from the Kotlin names, so the two when blocks must change together.
 */
package eu.elderex.launcher.ui.settings

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/** Gesture actions are stored as JSON; a type this build doesn't know degrades to NoAction. */
object GestureActionSerializer : KSerializer<GestureAction> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("GestureAction")

    override fun serialize(encoder: Encoder, value: GestureAction) {
        // Unlike deserialize, which quietly returns NoAction, a non-JSON encoder is an error here.
        val json = encoder as? JsonEncoder ?: throw SerializationException("gestures are stored as JSON")
        val obj = when (value) {
            is GestureAction.NoAction -> buildJsonObject { put("type", "off") }
            is GestureAction.Notifications -> buildJsonObject { put("type", "shade") }
            is GestureAction.QuickSettings -> buildJsonObject { put("type", "quick_panel") }
            is GestureAction.NotificationsOrQuickSettings -> buildJsonObject { put("type", "shade_or_quick_panel") }
            is GestureAction.ScreenLock -> buildJsonObject { put("type", "lock") }
            is GestureAction.Search -> buildJsonObject { put("type", "spotlight") }
            is GestureAction.PowerMenu -> buildJsonObject { put("type", "power") }
            is GestureAction.Recents -> buildJsonObject { put("type", "task_switcher") }
            is GestureAction.Feed -> buildJsonObject {
                put("type", "news_feed")
                // A null provider leaves the field out, so reading it back again gives Feed(null).
                value.provider?.let { put("provider", it) }
            }
            is GestureAction.Launch -> buildJsonObject {
                put("type", "launch_app")
                // A null key is written as JSON null, which reads back as Launch(null).
                put("key", value.key)
            }
        }
        // The built object is written as-is, so the descriptor's element list is never consulted.
        json.encodeJsonElement(obj)
    }

    override fun deserialize(decoder: Decoder): GestureAction {
        val json = decoder as? JsonDecoder ?: return GestureAction.NoAction
        val obj = json.decodeJsonElement() as? JsonObject ?: return GestureAction.NoAction
        // A missing or non-primitive "type" gives NoAction; a number such as 3 reads as "3" and
        // also ends in NoAction.
        val type = (obj["type"] as? JsonPrimitive)?.contentOrNull ?: return GestureAction.NoAction
        // Each string must match the one written in serialize, or saved gestures silently become
        // NoAction.
        return when (type) {
            "off" -> GestureAction.NoAction
            "shade" -> GestureAction.Notifications
            "quick_panel" -> GestureAction.QuickSettings
            "shade_or_quick_panel" -> GestureAction.NotificationsOrQuickSettings
            "lock" -> GestureAction.ScreenLock
            "spotlight" -> GestureAction.Search
            "power" -> GestureAction.PowerMenu
            "task_switcher" -> GestureAction.Recents
            "news_feed" -> GestureAction.Feed((obj["provider"] as? JsonPrimitive)?.contentOrNull)
            "launch_app" -> GestureAction.Launch((obj["key"] as? JsonPrimitive)?.contentOrNull)
            else -> GestureAction.NoAction
        }
    }
}
