/*
 * Backup details that Backup.readMeta parses from an archive's meta entry.
 */
package eu.elderex.launcher.backup

data class BackupMeta(val device: String, val timestamp: Long, val appVersion: String, val format: String)
