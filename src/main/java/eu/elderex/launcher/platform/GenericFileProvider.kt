/*
 * Exposes the androidx FileProvider unchanged under this app's own subclass name.
 */
package eu.elderex.launcher.platform

import androidx.core.content.FileProvider

class GenericFileProvider : FileProvider()
