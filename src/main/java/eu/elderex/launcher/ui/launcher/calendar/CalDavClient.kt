/*
 * Finds a user's CalDAV calendars and fetches their events over HTTP with Basic authentication.
 * discoverCalendars first follows the principal chain: current-user-principal, then
 * calendar-home-set, then a Depth 1 PROPFIND on each home. If that chain yields nothing, it probes
 * a fixed list of URL paths and stops at the first one that returns calendars. fetchEvents sends a
 * time-range calendar-query REPORT, retries through fetchEventsFallback when the server answers
 * with an error status, and passes each calendar-data text to IcsParser.parse. Every request goes
 * through executeWithRedirects, and every response body goes through parseXml and the
 * prefix-agnostic local-name lookups, using one lazily built OkHttpClient.
 */
package eu.elderex.launcher.ui.launcher.calendar

import android.graphics.Color
import android.util.Log
import java.io.InputStream
import java.net.URI
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.w3c.dom.Element
import org.w3c.dom.Node

object CalDavClient {

    /**
     * Built on first use and shared by every request in this object, with a 15 second connect
     * timeout and a 20 second read timeout.
     */
    val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Content type for every PROPFIND and REPORT body sent here.
     */
    val XML_MEDIA_TYPE = "text/xml; charset=utf-8".toMediaType()

    /**
     * Produces the compact UTC form used in time-range attributes; for example, epoch millisecond
     * 0 formats as 19700101T000000Z.
     */
    val UTC_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'")
        .withZone(ZoneOffset.UTC)

    /**
     * The credentials are UTF-8 encoded before Base64. NO_WRAP keeps the result on one line,
     * because a line break would corrupt the header; "a:b" becomes "Basic YTpi".
     */
    fun basicAuth(username: String, password: String): String {
        val raw = "$username:$password".toByteArray()
        return "Basic ${android.util.Base64.encodeToString(raw, android.util.Base64.NO_WRAP)}"
    }

    fun normalizeUrl(serverUrl: String): String {
        val url = serverUrl.trim().let {
            if (!it.startsWith("http://", true) && !it.startsWith("https://", true)) "https://$it" else it
        }
        return url.trimEnd('/')
    }

    fun resolveUrl(baseUrl: String, relativeOrAbsolute: String): String {
        val trimmed = relativeOrAbsolute.trim()
        return try {
            URI.create(baseUrl).resolve(trimmed).toString()
        } catch (e: Exception) {
            if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) trimmed
            else "${baseUrl.trimEnd('/')}/${trimmed.trimStart('/')}"
        }
    }

    /**
     * Follows 3xx responses by hand, making at most maxRedirects + 1 requests (four with the
     * default). Returns the first non-3xx response, which the caller must close. Returns null on a
     * network exception, a 3xx without Location, or a redirect chain that runs too long.
     */
    fun executeWithRedirects(request: Request, authHeader: String, maxRedirects: Int = 3): Response? {
        var currentRequest = request
        var redirects = 0
        while (redirects <= maxRedirects) {
            // runCatching turns any failure from execute, such as a timeout, into a null result
            // for the caller.
            val response = runCatching { httpClient.newCall(currentRequest).execute() }.getOrNull() ?: return null
            if (response.code !in 300..399) return response
            val location = response.header("Location")
            // Each redirect response is closed before the next request so its connection is
            // released.
            response.close()
            if (location.isNullOrBlank()) return null
            // Location is resolved against the URL just requested, not the server base, so a
            // relative Location lands on the right path.
            val resolvedUrl = resolveUrl(currentRequest.url.toString(), location)
            // newBuilder carries over the method, body and headers, so a PROPFIND or REPORT is
            // repeated with its Depth header at the new URL.
            val builder = currentRequest.newBuilder().url(resolvedUrl)
            val redirectUrl = builder.build().url
            // Authorization stays only when the host is unchanged and the hop does not go from
            // https to http. Otherwise the header is removed, so the credentials are not sent to a
            // different host or over plain http.
            val keepAuth = redirectUrl.host.equals(currentRequest.url.host, true) &&
                    (redirectUrl.isHttps || !currentRequest.url.isHttps)
            if (keepAuth) builder.header("Authorization", authHeader) else builder.removeHeader("Authorization")
            currentRequest = builder.build()
            redirects++
        }
        return null
    }

    /**
     * Namespace awareness fills localName for the lookups below. Each parser feature is set inside
     * runCatching because a parser that does not support a feature throws, and that setting is
     * then skipped. Returns the root element, or logs a warning and returns null if parsing fails.
     */
    fun parseXml(stream: InputStream): Element? = try {
        val factory = DocumentBuilderFactory.newInstance().apply {
            isNamespaceAware = true
            runCatching { setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
            runCatching { setFeature("http://xml.org/sax/features/external-general-entities", false) }
            runCatching { setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
            runCatching { isXIncludeAware = false }
            runCatching { isExpandEntityReferences = false }
        }
        factory.newDocumentBuilder().parse(stream).documentElement
    } catch (e: Exception) {
        Log.w("CalDav", "XML parse error", e)
        null
    }

    /**
     * Walks all descendants of the receiver (not the receiver itself) in document order and
     * matches local names case-insensitively, so d:href, D:href and href all match "href". If
     * localName is null, the text after the first colon of nodeName is used, or the whole name
     * when there is no colon.
     */
    fun Element.findElementsByLocalName(name: String): List<Element> {
        val result = mutableListOf<Element>()
        val nodes = getElementsByTagName("*")
        for (i in 0 until nodes.length) {
            val node = nodes.item(i)
            if (node.nodeType != Node.ELEMENT_NODE) continue
            val el = node as Element
            val localName = el.localName ?: el.nodeName.substringAfter(':')
            if (localName.equals(name, true)) result.add(el)
        }
        return result
    }

    /**
     * Tries the names in the order given and returns the first trimmed, non-blank text among the
     * matching descendants, or null.
     */
    fun Element.findFirstText(vararg names: String): String? {
        for (name in names) {
            for (el in findElementsByLocalName(name)) {
                val text = el.textContent?.trim()
                if (text.isNullOrBlank()) continue
                return text
            }
        }
        return null
    }

    /**
     * Returns the first non-blank href found under any element with the given name, such as the
     * href inside current-user-principal.
     */
    fun Element.findHrefInside(elementName: String): String? {
        return findElementsByLocalName(elementName).firstNotNullOfOrNull { container ->
            container.findElementsByLocalName("href")
                .firstNotNullOfOrNull { it.textContent?.trim()?.takeIf(String::isNotBlank) }
        }
    }

    suspend fun discoverCalendars(
        serverUrl: String,
        username: String,
        password: String
    ): List<CalDavCalendar> = withContext(Dispatchers.IO) {
        // Every URL below is built from this normalized base, which has no trailing slash.
        val base = normalizeUrl(serverUrl)
        val auth = basicAuth(username, password)

        // Strategy 1: .well-known principal → calendar-home-set
        val wellKnownCandidates = buildList {
            add("$base/.well-known/caldav")
            add("$base/caldav/")
            add("$base/caldav")
            add("$base/dav/")
            add(base)
        }
        // A principal counts only if one of its home sets yields at least one calendar; otherwise
        // discovery falls through to path probing.
        findPrincipalUrl(wellKnownCandidates, base, auth)?.let { principalUrl ->
            findCalendarHomeSets(principalUrl, base, auth).firstNotNullOfOrNull { homeUrl ->
                queryCalendarHome(homeUrl, base, auth).takeIf(List<CalDavCalendar>::isNotEmpty)
            }?.let { return@withContext it }
        }

        // Strategy 2: Common URL patterns (including /caldav/users/)
        val varCases = listOf(username, username.lowercase())
        // Both the given and the lowercased username are tried for the users and principal paths.
        // The order of this list sets which server layout wins.
        val urlCandidates = buildList {
            add("$base/caldav/")
            add("$base/caldav")
            for (v in varCases) add("$base/caldav/users/$v/")
            for (v in varCases) add("$base/caldav/principal/$v/")
            add("$base/dav/calendars/$username/")
            add("$base/dav/calendars/users/$username/")
            add("$base/remote.php/dav/calendars/$username/")
            add("$base/calendars/$username/")
            add("$base/$username/")
            add("$base/dav/")
            add(base)
        }

        // seen drops repeated calendar URLs from the same listing.
        val seen = mutableSetOf<String>()
        val results = mutableListOf<CalDavCalendar>()
        for (url in urlCandidates) {
            for (cal in queryCalendarHome(url, base, auth)) {
                if (seen.add(cal.url)) results.add(cal)
            }
            // Stops at the first candidate that yields any calendar, so later paths are never
            // queried.
            if (results.isNotEmpty()) return@withContext results
        }
        // An empty list, not an exception, means nothing was found.
        emptyList()
    }

    /**
     * Sends a Depth 0 PROPFIND to each candidate in turn and skips candidates that fail at the
     * network or redirect stage. The first non-blank principal href is resolved against baseUrl,
     * not against the candidate URL.
     */
    fun findPrincipalUrl(candidates: List<String>, baseUrl: String, authHeader: String): String? {
        val xml = """<d:propfind xmlns:d="DAV:">
    <d:prop><d:current-user-principal /></d:prop>
</d:propfind>"""
        for (url in candidates) {
            val request = Request.Builder()
                .url(url)
                .method("PROPFIND", xml.toRequestBody(XML_MEDIA_TYPE))
                .header("Authorization", authHeader)
                .header("Depth", "0")
                .build()
            val response = executeWithRedirects(request, authHeader) ?: continue
            // use closes the response on every path, including the early null returns.
            val href = response.use {
                if (!it.isSuccessful && it.code != 207) return@use null
                val body = it.body?.byteStream() ?: return@use null
                parseXml(body)?.findHrefInside("current-user-principal")
            }
            if (!href.isNullOrBlank()) return resolveUrl(baseUrl, href)
        }
        return null
    }

    /**
     * Collects every href under every calendar-home-set element, each resolved against baseUrl.
     * Returns an empty list on any request, status or parse failure.
     */
    fun findCalendarHomeSets(url: String, baseUrl: String, authHeader: String): List<String> {
        val xml = """<d:propfind xmlns:d="DAV:" xmlns:c="urn:ietf:params:xml:ns:caldav">
    <d:prop><c:calendar-home-set /></d:prop>
</d:propfind>"""
        val request = Request.Builder()
            .url(url)
            .method("PROPFIND", xml.toRequestBody(XML_MEDIA_TYPE))
            .header("Authorization", authHeader)
            .header("Depth", "0")
            .build()
        val response = executeWithRedirects(request, authHeader) ?: return emptyList()
        return response.use {
            if (!it.isSuccessful && it.code != 207) return@use emptyList()
            val body = it.body?.byteStream() ?: return@use emptyList()
            val doc = parseXml(body) ?: return@use emptyList()
            doc.findElementsByLocalName("calendar-home-set").flatMap { el ->
                el.findElementsByLocalName("href").mapNotNull { h ->
                    h.textContent?.trim()?.takeIf(String::isNotBlank)?.let { resolveUrl(baseUrl, it) }
                }
            }
        }
    }

    /**
     * A Depth 1 PROPFIND lists the home and its direct children. Only response entries whose
     * resourcetype contains a calendar element become CalDavCalendar values.
     */
    fun queryCalendarHome(url: String, baseUrl: String, authHeader: String): List<CalDavCalendar> {
        val xml = """<d:propfind xmlns:d="DAV:" xmlns:c="urn:ietf:params:xml:ns:caldav" xmlns:cs="http://calendarserver.org/ns/" xmlns:apple="http://apple.com/ns/ical/">
    <d:prop>
        <d:displayname />
        <d:resourcetype />
        <c:calendar-description />
        <c:calendar-color />
        <apple:calendar-color />
        <cs:getctag />
        <d:sync-token />
    </d:prop>
</d:propfind>"""
        val request = Request.Builder()
            .url(url)
            .method("PROPFIND", xml.toRequestBody(XML_MEDIA_TYPE))
            .header("Authorization", authHeader)
            .header("Depth", "1")
            .build()
        val response = executeWithRedirects(request, authHeader) ?: return emptyList()
        return response.use {
            if (!it.isSuccessful && it.code != 207) return@use emptyList()
            val body = it.body?.byteStream() ?: return@use emptyList()
            val doc = parseXml(body) ?: return@use emptyList()
            doc.findElementsByLocalName("response").mapNotNull { entry ->
                val isCalendar = entry.findElementsByLocalName("resourcetype").any { type ->
                    type.findElementsByLocalName("calendar").isNotEmpty()
                }
                if (!isCalendar) return@mapNotNull null
                val href = entry.findFirstText("href") ?: return@mapNotNull null
                val calendarUrl = resolveUrl(baseUrl, href)
                // Falls back to the last path segment of the href, so "/dav/cal/work/" gives
                // "work", and uses "Calendar" when the href has no segments.
                val displayName = entry.findFirstText("displayname")
                    ?.takeIf(String::isNotBlank)
                    ?: href.trimEnd('/').substringAfterLast('/').ifBlank { "Calendar" }
                // The CalDAV and Apple calendar-color properties share a local name, so the first
                // non-blank one in the entry is used. Any parse failure leaves color null.
                val color = entry.findFirstText("calendar-color")?.let { colorStr ->
                    runCatching {
                        val s = colorStr.trim()
                        // "#FF000080" becomes "#80FF0000". Other forms go straight to
                        // Color.parseColor.
                        if (s.length == 9 && s.startsWith("#")) {
                            // #RRGGBBAA reordered to Android's #AARRGGBB
                            val r = s.substring(1, 3)
                            val g = s.substring(3, 5)
                            val b = s.substring(5, 7)
                            val a = s.substring(7, 9)
                            Color.parseColor("#$a$r$g$b")
                        } else {
                            Color.parseColor(s)
                        }
                    }.getOrNull()
                }
                // Prefers getctag and uses sync-token when getctag is absent; null when the entry
                // has neither.
                val ctag = entry.findFirstText("getctag")?.takeIf(String::isNotBlank)
                    ?: entry.findFirstText("sync-token")?.takeIf(String::isNotBlank)
                // Built from the raw href, not the resolved URL: "/dav/cal/work/" gives id
                // "caldav:dav_cal_work".
                val slug = href.trim('/').replace('/', '_')
                CalDavCalendar(
                    id = "caldav:$slug",
                    name = displayName,
                    url = calendarUrl,
                    color = color,
                    ctag = ctag,
                )
            }
        }
    }

    suspend fun fetchEvents(
        calendar: CalDavCalendar,
        username: String,
        password: String,
        fromEpochMs: Long,
        toEpochMs: Long
    ): List<CalendarEvent> = withContext(Dispatchers.IO) {
        val auth = basicAuth(username, password)
        // The epoch bounds become UTC strings for the time-range element, which asks the server to
        // return only VEVENTs in the window.
        val startStr = UTC_FORMAT.format(java.time.Instant.ofEpochMilli(fromEpochMs))
        val endStr = UTC_FORMAT.format(java.time.Instant.ofEpochMilli(toEpochMs))
        val xml = """
            <c:calendar-query xmlns:d="DAV:" xmlns:c="urn:ietf:params:xml:ns:caldav">
                <d:prop>
                    <d:getetag />
                    <c:calendar-data />
                </d:prop>
                <c:filter>
                    <c:comp-filter name="VCALENDAR">
                        <c:comp-filter name="VEVENT">
                            <c:time-range start="$startStr" end="$endStr"/>
                        </c:comp-filter>
                    </c:comp-filter>
                </c:filter>
            </c:calendar-query>
        """.trimIndent()
        val request = Request.Builder()
            .url(calendar.url)
            .method("REPORT", xml.toRequestBody(XML_MEDIA_TYPE))
            .header("Authorization", auth)
            .header("Depth", "1")
            .build()
        // A network or redirect failure returns an empty list without trying the fallback.
        val response = executeWithRedirects(request, auth) ?: return@withContext emptyList()
        response.use {
            // Only an error status triggers the retry without a time filter.
            if (!it.isSuccessful && it.code != 207) {
                return@withContext fetchEventsFallback(calendar, auth, fromEpochMs, toEpochMs)
            }
            val body = it.body?.byteStream() ?: return@withContext emptyList()
            val doc = parseXml(body) ?: return@withContext emptyList()
            // Each calendar-data element holds one iCalendar text. A null text is passed as an
            // empty string, and the range bounds go to IcsParser.parse.
            doc.findElementsByLocalName("calendar-data").flatMap { el ->
                IcsParser.parse(
                    ics = el.textContent ?: "",
                    sourceId = calendar.id,
                    sourceName = calendar.name,
                    color = calendar.color,
                    rangeStart = fromEpochMs,
                    rangeEnd = toEpochMs
                )
            }
        }
    }

    /**
     * Asks for every VCALENDAR object without a time filter, so the only range limit is the one
     * passed to IcsParser.parse. It is not suspend, and it runs inside the IO context of
     * fetchEvents.
     */
    fun fetchEventsFallback(
        calendar: CalDavCalendar,
        authHeader: String,
        fromEpochMs: Long,
        toEpochMs: Long
    ): List<CalendarEvent> {
        val xml = """<c:calendar-query xmlns:d="DAV:" xmlns:c="urn:ietf:params:xml:ns:caldav">
    <d:prop>
        <d:getetag />
        <c:calendar-data />
    </d:prop>
    <c:filter>
        <c:comp-filter name="VCALENDAR" />
    </c:filter>
</c:calendar-query>"""
        val request = Request.Builder()
            .url(calendar.url)
            .method("REPORT", xml.toRequestBody(XML_MEDIA_TYPE))
            .header("Authorization", authHeader)
            .header("Depth", "1")
            .build()
        // A network or redirect failure here returns an empty list as well.
        val response = executeWithRedirects(request, authHeader) ?: return emptyList()
        return response.use {
            if (!it.isSuccessful && it.code != 207) return@use emptyList()
            val body = it.body?.byteStream() ?: return@use emptyList()
            val doc = parseXml(body) ?: return@use emptyList()
            doc.findElementsByLocalName("calendar-data").flatMap { el ->
                IcsParser.parse(
                    ics = el.textContent ?: "",
                    sourceId = calendar.id,
                    sourceName = calendar.name,
                    color = calendar.color,
                    rangeStart = fromEpochMs,
                    rangeEnd = toEpochMs
                )
            }
        }
    }
}
