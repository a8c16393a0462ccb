/*
 * Three grades of how well a backup fits: fully, partly or not at all.
 */
package eu.elderex.launcher.backup

enum class BackupCompatibility { Compatible, PartiallyCompatible, Incompatible }
