/*
 * Small helpers: a user's serial number, which is -1 when no UserManager is available, and an
 * activity start that reports any Throwable as false.
 */
package eu.elderex.launcher.ktx

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.UserHandle
import android.os.UserManager

fun UserHandle.getSerialNumber(context: Context): Long {
    return context.getSystemService(UserManager::class.java)?.getSerialNumberForUser(this) ?: -1L
}

fun Context.tryStartActivity(intent: Intent, options: Bundle?): Boolean = try {
    startActivity(intent, options)
    true
} catch (_: Throwable) {
    false
}
