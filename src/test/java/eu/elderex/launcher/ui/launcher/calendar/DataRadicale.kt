/*
 * Runs a real Radicale server in a child process for calendar tests, everything under one
 * temporary directory. The constructor writes a plain-text user file, a config bound to a free
 * local port and the collections directly as files. It then starts the process and polls the port
 * until it accepts connections. close stops the process and deletes the directory; as an
 * AutoCloseable it fits a use block.
 */
package eu.elderex.launcher.ui.launcher.calendar

import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Debian's Radicale on 127.0.0.1 with the user alice/secret and two calendars: "Work" (a dentist
 * appointment in Europe/Berlin time, a daily stand-up repeated three times, an all-day holiday)
 * and "Home" (a piano lesson). Events start tomorrow, so they fall in the app's 60-day window.
 */
class DataRadicale : AutoCloseable {
    /**
     * Binds port 0 so the OS picks a free port, then closes the socket so Radicale can take that
     * number.
     */
    val port = ServerSocket(0).use { it.localPort }
    val url = "http://127.0.0.1:$port"
    private val dir = Files.createTempDirectory("radicale").toFile()
    private val process: Process

    init {
        val day = DateTimeFormatter.BASIC_ISO_DATE
        val tomorrow = LocalDate.now().plusDays(1)
        File(dir, "users").writeText("alice:secret\n")
        File(dir, "config").writeText(
            """
            [server]
            hosts = 127.0.0.1:$port
            [auth]
            type = htpasswd
            htpasswd_filename = $dir/users
            htpasswd_encryption = plain
            [storage]
            filesystem_folder = $dir/collections
            [rights]
            type = owner_only
            [web]
            type = none
            """.trimIndent()
        )
        calendar("work", "Work", "#3366ccff",
            event("dentist", "DTSTART;TZID=Europe/Berlin:${tomorrow.format(day)}T100000\nDTEND;TZID=Europe/Berlin:${tomorrow.format(day)}T110000", "Dentist"),
            event("standup", "DTSTART:${tomorrow.format(day)}T090000Z\nDTEND:${tomorrow.format(day)}T091500Z\nRRULE:FREQ=DAILY;COUNT=3", "Standup"),
            event("holiday", "DTSTART;VALUE=DATE:${tomorrow.plusDays(1).format(day)}\nDTEND;VALUE=DATE:${tomorrow.plusDays(2).format(day)}", "Holiday"),
        )
        calendar("home", "Home", "#cc3333ff",
            event("piano", "DTSTART:${tomorrow.format(day)}T170000Z\nDTEND:${tomorrow.format(day)}T180000Z", "Piano lesson"),
        )
        // Output and errors go to one log file, which the startup check prints if the server
        // fails.
        process = ProcessBuilder("radicale", "--config", "$dir/config")
            .redirectErrorStream(true).redirectOutput(File(dir, "log")).start()
        val deadline = System.currentTimeMillis() + 20_000
        // A successful connect means the server is listening; a dead process, or 20 s without a
        // connection, fails with the log.
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(process.isAlive && System.currentTimeMillis() < deadline) { "radicale did not start: " + File(dir, "log").readText() }
            Thread.sleep(100)
        }
    }

    private fun event(uid: String, times: String, summary: String) =
        uid to "BEGIN:VCALENDAR\nVERSION:2.0\nPRODID:-//test//EN\nBEGIN:VEVENT\nUID:$uid\nDTSTAMP:20260101T000000Z\n$times\nSUMMARY:$summary\nEND:VEVENT\nEND:VCALENDAR\n"

    /**
     * Writes a collection straight into the storage folder: a folder under alice's root, its
     * properties in .Radicale.props, and one .ics file per event with line ends turned into CRLF.
     */
    private fun calendar(slug: String, name: String, color: String, vararg events: Pair<String, String>) {
        val folder = File(dir, "collections/collection-root/alice/$slug").apply { mkdirs() }
        File(folder, ".Radicale.props").writeText("""{"tag": "VCALENDAR", "D:displayname": "$name", "ICAL:calendar-color": "$color"}""")
        for ((uid, ics) in events) File(folder, "$uid.ics").writeText(ics.replace("\n", "\r\n"))
    }

    override fun close() {
        process.destroy()
        process.waitFor()
        dir.deleteRecursively()
    }
}
