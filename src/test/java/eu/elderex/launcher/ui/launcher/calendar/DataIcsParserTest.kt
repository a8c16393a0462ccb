/*
 * Runs IcsParser.parse on a one-event calendar built by parse(), checking time zones, all-day
 * dates and how recurrences expand within a fixed range. Every event shares the UID and an escaped
 * SUMMARY, so each test varies only its DTSTART, DTEND and RRULE lines.
 */
package eu.elderex.launcher.ui.launcher.calendar

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DataIcsParserTest {
    private val from = Instant.parse("2026-01-01T00:00:00Z").toEpochMilli()
    private val to = Instant.parse("2026-12-31T00:00:00Z").toEpochMilli()

    /**
     * Lines are joined with CRLF, as iCalendar uses. The SUMMARY holds an escaped comma that the
     * parser must unescape, which the title check below relies on.
     */
    private fun parse(vararg lines: String) = IcsParser.parse(
        ics = (listOf("BEGIN:VCALENDAR", "BEGIN:VEVENT", "UID:x", "SUMMARY:Meet\\, greet") + lines + listOf("END:VEVENT", "END:VCALENDAR")).joinToString("\r\n"),
        sourceId = "caldav:cal", sourceName = "Cal", color = 7, rangeStart = from, rangeEnd = to,
    )

    private fun ms(iso: String) = Instant.parse(iso).toEpochMilli()

    @Test
    fun timesFollowTheirTimeZone() {
        // Berlin is two hours ahead of UTC in summer, so 10:00 and 11:30 local become 08:00Z and
        // 09:30Z.
        val berlin = parse("DTSTART;TZID=Europe/Berlin:20260701T100000", "DTEND;TZID=Europe/Berlin:20260701T113000").single()
        assertEquals(ms("2026-07-01T08:00:00Z"), berlin.begin)
        assertEquals(ms("2026-07-01T09:30:00Z"), berlin.end)
        assertEquals("Meet, greet", berlin.title)
        assertEquals("caldav:cal", berlin.calendarId)

        val utc = parse("DTSTART:20260701T100000Z").single()
        // Without DTEND a timed event lasts one hour.
        assertEquals(ms("2026-07-01T10:00:00Z") to ms("2026-07-01T11:00:00Z"), utc.begin to utc.end)
    }

    @Test
    fun dateValuesAreAllDay() {
        val day = parse("DTSTART;VALUE=DATE:20260301").single()
        // An all-day event starts at local midnight in the system zone, and a date-only event
        // without DTEND lasts one day of 86,400,000 ms.
        val start = LocalDate.of(2026, 3, 1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        assertTrue(day.allDay)
        assertEquals(start to start + 86_400_000L, day.begin to day.end)
    }

    @Test
    fun rruleCountLimitsOccurrences() {
        // This rule repeats every second week, three times, so the begins fall two weeks apart.
        val weekly = parse("DTSTART:20260105T090000Z", "RRULE:FREQ=WEEKLY;INTERVAL=2;COUNT=3")
        assertEquals(listOf(ms("2026-01-05T09:00:00Z"), ms("2026-01-19T09:00:00Z"), ms("2026-02-02T09:00:00Z")), weekly.map { it.begin })
        // Each occurrence gets its own id.
        assertEquals(3, weekly.map { it.id }.toSet().size)
    }

    @Test
    fun rruleUntilEndsTheSeriesAndTheRangeCutsIt() {
        // UNTIL is inclusive: daily at 09:00 from the 1st up to the 4th gives four occurrences.
        val daily = parse("DTSTART:20260601T090000Z", "RRULE:FREQ=DAILY;UNTIL=20260604T090000Z")
        assertEquals(4, daily.size)
        // Occurrences before the range are dropped but still count toward COUNT.
        val early = parse("DTSTART:20251230T090000Z", "RRULE:FREQ=DAILY;COUNT=4")
        assertEquals(listOf(ms("2026-01-01T09:00:00Z"), ms("2026-01-02T09:00:00Z")), early.map { it.begin })
    }
}
