/*
 * Models the states of reading a backup; only Ready carries the backup's metadata and
 * compatibility result.
 */
package eu.elderex.launcher.backup

sealed interface ReadStatus {
    data object Reading : ReadStatus
    data object Unreadable : ReadStatus
    data class Ready(val meta: BackupMeta, val compatibility: BackupCompatibility) : ReadStatus
    data object Restoring : ReadStatus
    data object Restored : ReadStatus
}
