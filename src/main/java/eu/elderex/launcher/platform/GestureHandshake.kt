/*
 * Reads a gesture-navigation handshake out of a launch Intent and replies to it. `from` pulls a
 * nested Bundle out of the Intent and checks for a component, a user and a reply Message that has
 * a reply target. It builds a GestureHandshake only when all of these are present and returns null
 * otherwise. `endAt` later sends a copy of that Message back, carrying an icon position and an
 * optional surface control.
 */
package eu.elderex.launcher.platform

import android.content.ComponentName
import android.content.Intent
import android.graphics.RectF
import android.os.Bundle
import android.os.Message
import android.os.RemoteException
import android.os.UserHandle
import android.util.Log
import android.view.SurfaceControl

internal class GestureHandshake(
    val source: ComponentName,
    val user: UserHandle,
    private val replyChannel: Message,
) {
    fun endAt(iconPosition: RectF?, surfaceControl: SurfaceControl? = null) {
        val wrapUpPass = Message.obtain()
        // Copying into a fresh Message leaves replyChannel untouched, so each call starts from the
        // stored fields and gets a new data Bundle.
        wrapUpPass.copyFrom(replyChannel)
        val wrapUpPayload = Bundle(2)
        wrapUpPayload.putParcelable(EXTRA_ICON_POSITION, iconPosition)
        wrapUpPayload.putParcelable(EXTRA_SURFACE_CONTROL, surfaceControl)
        wrapUpPass.data = wrapUpPayload
        try {
            wrapUpPass.replyTo?.send(wrapUpPass)
        } catch (cause: RemoteException) {
            // A failed send is only logged, and the caller gets no signal that it failed.
            Log.w("GestureHandshake", "could not answer the gesture handshake", cause)
        }
    }

    companion object {
        private const val EXTRA_BUNDLE = "gesture_nav_contract_v1"
        private const val EXTRA_ICON_POSITION = "gesture_nav_contract_icon_position"
        private const val EXTRA_SURFACE_CONTROL = "gesture_nav_contract_surface_control"
        private const val EXTRA_REMOTE_CALLBACK = "android.intent.extra.REMOTE_CALLBACK"

        fun from(intent: Intent): GestureHandshake? {
            val payload = intent.getBundleExtra(EXTRA_BUNDLE) ?: return null
            // Removing the bundle means a second call on the same Intent returns null, so one
            // Intent yields at most one handshake.
            intent.removeExtra(EXTRA_BUNDLE)
            val source = payload.getParcelable<ComponentName>(Intent.EXTRA_COMPONENT_NAME) ?: return null
            val user = payload.getParcelable<UserHandle>(Intent.EXTRA_USER) ?: return null
            val reply = payload.getParcelable<Message>(EXTRA_REMOTE_CALLBACK) ?: return null
            if (reply.replyTo == null) return null
            return GestureHandshake(source = source, user = user, replyChannel = reply)
        }
    }
}
