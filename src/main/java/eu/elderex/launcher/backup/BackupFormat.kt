/*
 * Maps a "major.minor" backup format string to a compatibility level.
 */
package eu.elderex.launcher.backup

object BackupFormat {

    /**
     * For example, "1.0" gives Compatible, "1.3" gives PartiallyCompatible, and "2.0", "1" or
     * "abc" give Incompatible; extra parts, as in "1.0.5", are ignored.
     */
    fun compatibility(format: String): BackupCompatibility {
        val parts = format.split(".")
        val major = parts.getOrNull(0)?.toIntOrNull() ?: return BackupCompatibility.Incompatible
        val minor = parts.getOrNull(1)?.toIntOrNull() ?: return BackupCompatibility.Incompatible
        if (major != 1) return BackupCompatibility.Incompatible
        return when (minor) {
            0 -> BackupCompatibility.Compatible
            else -> BackupCompatibility.PartiallyCompatible
        }
    }
}
