/*
 * Turns iCalendar text into CalendarEvent lists clipped to a millisecond window. parse unfolds
 * continuation lines, gathers the properties between BEGIN:VEVENT and END:VEVENT through
 * parseProperty, and hands each block to expandVEvent. expandVEvent either emits one event or
 * passes an RRULE to expandRecurrence. Dates go through parseDateTime and parseUntil with the
 * shared formatters, and text goes through unescapeText. The object holds no mutable state, since
 * each parse call keeps its own buffers.
 */
package eu.elderex.launcher.ui.launcher.calendar

import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

object IcsParser {

    @JvmField
    val DATE_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd")
    @JvmField
    val DATE_TIME_UTC: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC)
    @JvmField
    val DATE_TIME_LOCAL: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss")
    /**
     * Group 1 captures the character after the backslash: n, N, comma, semicolon or backslash.
     */
    private val TEXT_ESCAPE = Regex("""\\([nN,;\\])""")

    /**
     * Parses VEVENTs from ICS text. Only events overlapping [rangeStart, rangeEnd] are
     * returned. Reads DTSTART, DTEND, SUMMARY, LOCATION, UID and a simple RRULE
     * (FREQ=DAILY/WEEKLY/MONTHLY/YEARLY with INTERVAL, COUNT, UNTIL). Lines without a
     * property separator are skipped.
     */
    fun parse(
        ics: String,
        sourceId: String,
        sourceName: String,
        color: Int?,
        rangeStart: Long,
        rangeEnd: Long,
    ): List<CalendarEvent> {
        val lines = unfold(ics)
        val events = mutableListOf<CalendarEvent>()
        var inEvent = false
        // One buffer is reused for every event, so it is cleared at both markers and properties
        // outside a VEVENT never reach the next one.
        val props = mutableListOf<RawProperty>()
        for (rawLine in lines) {
            val line = rawLine.trim()
            // Only the BEGIN/END markers are matched on this uppercased copy, so "begin:vevent" is
            // recognised too.
            val upper = line.uppercase(Locale.ROOT)
            when {
                upper == "BEGIN:VEVENT" -> {
                    inEvent = true
                    props.clear()
                }
                upper == "END:VEVENT" -> {
                    // An END:VEVENT with no matching BEGIN adds nothing.
                    if (inEvent) {
                        events += expandVEvent(props, sourceId, sourceName, color, rangeStart, rangeEnd)
                    }
                    inEvent = false
                    props.clear()
                }
                inEvent -> parseProperty(rawLine)?.let { props += it }
            }
        }
        return events
    }

    data class RawProperty(val name: String, val params: Map<String, String>, val value: String)

    /** Joins folded continuation lines (starting with a space or tab) and drops blank lines. */
    fun unfold(text: String): List<String> {
        val out = mutableListOf<String>()
        for (line in text.lines()) {
            if (line.startsWith(" ") || line.startsWith("\t")) {
                // A continuation line loses exactly one leading whitespace character, so
                // "SUMMARY:Long" followed by " title" becomes "SUMMARY:Longtitle". A continuation
                // before any line is dropped.
                if (out.isNotEmpty()) out[out.lastIndex] = out.last() + line.substring(1)
            } else if (line.isNotBlank()) {
                out += line
            }
        }
        return out
    }

    fun parseProperty(line: String): RawProperty? {
        val colon = line.indexOf(':')
        if (colon == -1) return null
        val left = line.substring(0, colon)
        val value = line.substring(colon + 1).trim()
        val parts = left.split(';')
        val name = parts[0].trim().uppercase(Locale.ROOT)
        val params = linkedMapOf<String, String>()
        for (i in 1 until parts.size) {
            val p = parts[i].trim()
            val eq = p.indexOf('=')
            // A parameter without '=' is ignored, and a repeated key keeps its last value.
            if (eq == -1) continue
            params[p.substring(0, eq).trim().uppercase(Locale.ROOT)] = p.substring(eq + 1).trim().trim('"')
        }
        return RawProperty(name, params, value)
    }

    fun expandVEvent(
        props: List<RawProperty>,
        sourceId: String,
        sourceName: String,
        color: Int?,
        rangeStart: Long,
        rangeEnd: Long,
    ): List<CalendarEvent> {
        val title = unescapeText(props.firstOrNull { it.name == "SUMMARY" }?.value?.trim().orEmpty()).ifBlank { "Event" }
        // Without a UID the title is used, so events with the same title and no UID share one id.
        val uid = props.firstOrNull { it.name == "UID" }?.value?.trim() ?: title
        val baseId = uid.hashCode().toLong().absStable()
        val dtStart = props.firstOrNull { it.name == "DTSTART" } ?: return emptyList()
        // A missing or unparseable DTSTART drops the whole event.
        val startParsed = parseDateTime(dtStart) ?: return emptyList()
        val dtEnd = props.firstOrNull { it.name == "DTEND" }
        // An unparseable DTEND falls back to a one hour duration.
        val endParsed = dtEnd?.let { parseDateTime(it) ?: ((startParsed.first + 60 * 60_000L) to false) }
        val allDay = startParsed.second
        val durationMillis = when {
            // An end before the start gives zero length. With no DTEND, an all-day start such as
            // 20240101 lasts 24 hours and a timed one lasts one hour.
            endParsed != null -> (endParsed.first - startParsed.first).coerceAtLeast(0)
            allDay -> 24 * 60 * 60_000L
            else -> 60 * 60_000L
        }
        val location = props.firstOrNull { it.name == "LOCATION" }?.value?.let { unescapeText(it).trim() }?.ifBlank { null }
        val rrule = props.firstOrNull { it.name == "RRULE" }?.value

        if (rrule == null) {
            val end = startParsed.first + durationMillis
            // The overlap test is inclusive at both ends.
            return if (end >= rangeStart && startParsed.first <= rangeEnd) {
                listOf(CalendarEvent(-baseId, title, startParsed.first, end, allDay, location, sourceId, sourceName, color))
            } else {
                emptyList()
            }
        }
        return expandRecurrence(baseId, title, startParsed.first, durationMillis, allDay, location, sourceId, sourceName, color, rrule, rangeStart, rangeEnd)
    }

    fun expandRecurrence(
        baseId: Long,
        title: String,
        start: Long,
        duration: Long,
        allDay: Boolean,
        location: String?,
        sourceId: String,
        sourceName: String,
        color: Int?,
        rrule: String,
        rangeStart: Long,
        rangeEnd: Long,
    ): List<CalendarEvent> {
        val rule = rrule.split(';').mapNotNull { part ->
            val eq = part.indexOf('=')
            // Keys and values are uppercased, and a part without '=' maps to an empty value.
            if (eq == -1) part.uppercase(Locale.ROOT) to "" else part.substring(0, eq).uppercase(Locale.ROOT) to part.substring(eq + 1).uppercase(Locale.ROOT)
        }.toMap()
        val freq = rule["FREQ"] ?: return emptyList()
        val interval = rule["INTERVAL"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val count = rule["COUNT"]?.toIntOrNull() ?: Int.MAX_VALUE
        // COUNT is measured from DTSTART, so occurrences before rangeStart still use it up. The
        // loop never runs more than 2000 times.
        val limit = count.coerceAtMost(2000)
        val until = rule["UNTIL"]?.let { parseUntil(it) } ?: Long.MAX_VALUE
        val zone = ZoneId.systemDefault()
        // Stepping in the system zone keeps the local wall time across offset changes. For
        // MONTHLY, a clamped day carries forward: Jan 31 → Feb 29 (2024) → Mar 29.
        var cursor = java.time.Instant.ofEpochMilli(start).atZone(zone)
        val out = mutableListOf<CalendarEvent>()
        repeat(limit) {
            val occurStart = cursor.toInstant().toEpochMilli()
            // The cursor is not advanced here, so every remaining iteration hits the same check
            // and the loop effectively stops.
            if (occurStart > until || occurStart > rangeEnd) return@repeat
            val occurEnd = occurStart + duration
            if (occurEnd >= rangeStart && occurStart <= rangeEnd) {
                // The id mixes the start into the base id: baseId 500 and start 1_700_000_123_456
                // give 500 + 123_456, so the id is -123956.
                out += CalendarEvent(-(baseId + occurStart % 1_000_000).coerceAtLeast(1), title, occurStart, occurEnd, allDay, location, sourceId, sourceName, color)
            }
            cursor = when (freq) {
                "DAILY" -> cursor.plusDays(interval.toLong())
                "WEEKLY" -> cursor.plusWeeks(interval.toLong())
                "MONTHLY" -> cursor.plusMonths(interval.toLong())
                "YEARLY" -> cursor.plusYears(interval.toLong())
                else -> return out
            }
        }
        return out
    }

    fun parseUntil(value: String): Long {
        val v = value.trim()
        return runCatching {
            when {
                v.endsWith("Z") -> java.time.ZonedDateTime.parse(v, DATE_TIME_UTC).toInstant().toEpochMilli()
                // A date-only UNTIL includes that whole local day up to 23:59:59. Any parse
                // failure means no limit.
                v.length == 8 -> java.time.LocalDate.parse(v, DATE_FORMAT).atTime(23, 59, 59).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
                else -> java.time.LocalDateTime.parse(v, DATE_TIME_LOCAL).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
            }
        }.getOrDefault(Long.MAX_VALUE)
    }

    /** Returns (epochMillis, isAllDay), or null if the value can't be parsed. */
    fun parseDateTime(prop: RawProperty): Pair<Long, Boolean>? {
        val value = prop.value.trim()
        val valueType = prop.params["VALUE"]
        // Any 8-character value counts as a date, even without VALUE=DATE.
        val isDateOnly = valueType.equals("DATE", ignoreCase = true) || value.length == 8
        val tzid = prop.params["TZID"]
        // A TZID that ZoneId can't resolve falls back to the system zone. A value ending in "Z"
        // ignores TZID.
        val zone = tzid?.let { runCatching { ZoneId.of(it) }.getOrNull() } ?: ZoneId.systemDefault()
        return runCatching {
            when {
                isDateOnly -> {
                    val d = java.time.LocalDate.parse(value.take(8), DATE_FORMAT)
                    d.atStartOfDay(zone).toInstant().toEpochMilli() to true
                }
                value.endsWith("Z") -> java.time.ZonedDateTime.parse(value, DATE_TIME_UTC).toInstant().toEpochMilli() to false
                else -> {
                    // Only the first 15 characters are parsed, so trailing characters after the
                    // seconds are ignored.
                    val dt = java.time.LocalDateTime.parse(value.take(15), DATE_TIME_LOCAL)
                    dt.atZone(zone).toInstant().toEpochMilli() to false
                }
            }
        }.getOrNull()
    }

    // One pass from left to right, so the backslash of an escaped backslash never starts another
    // escape: "\\n" reads as a backslash and "n".
    fun unescapeText(value: String): String = TEXT_ESCAPE.replace(value) {
        // "\N" also becomes a newline. Every other escaped character stands for itself.
        if (it.groupValues[1].equals("n", ignoreCase = true)) "\n" else it.groupValues[1]
    }

    /**
     * Takes the absolute value and raises 0 to 1, so the negated ids are always below zero.
     */
    private fun Long.absStable(): Long = kotlin.math.abs(this).coerceAtLeast(1)
}
