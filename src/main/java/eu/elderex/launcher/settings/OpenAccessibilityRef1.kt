/*
 * Zero-argument function reference that casts its bound receiver to GestureSettingsVM and calls
 * openAccessibilitySettings when invoked.
 */
package eu.elderex.launcher.settings

import kotlin.jvm.internal.FunctionReferenceImpl

class OpenAccessibilityRef1(receiver: Any?) :
	FunctionReferenceImpl(
		0,
		receiver,
		GestureSettingsVM::class.java,
		"openAccessibilitySettings",
		"openAccessibilitySettings()V",
		0,
	),
	Function0<Any?> {
	override fun invoke() {
		(receiver as GestureSettingsVM).openAccessibilitySettings()
	}
}
