/*
 * Three payload-free states of a backup write: idle, writing and done.
 */
package eu.elderex.launcher.backup

sealed interface WriteStatus {
    data object Idle : WriteStatus
    data object Writing : WriteStatus
    data object Done : WriteStatus
}
