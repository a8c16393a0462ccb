package eu.elderex.launcher.ui.launcher.actions

import kotlin.text.Regex

/**
 * Search actions for what is being typed: “call <query>” for things that look like
 * a phone number, plus “search the web for <query>”.
 */
object SearchActions {

    /**
     * Generic host labels that carry no engine identity: when deriving a
     * name from a hostname, the first label *not* on this list is the engine.
     */
    private val subdomains = setOf("www", "search", "", "lite", "start")

    /**
     * The actions for the typed [query]: when it looks like a phone number, the
     * dial action comes first, followed by the web search; otherwise only the
     * web search applies. Blank input yields nothing.
     *
     * When the engine can be derived from the template, the web action is named after it.
     */
    fun of(
        query: String,
        webSearchLabel: String,
        dialLabelFormat: String,
        webSearchTemplate: String,
        webSearchPackage: String,
    ): List<SearchAction> {
        val q = query.trim()
        if (q.isEmpty()) return emptyList()
        return buildList {
            if (looksLikePhoneNumber(q)) add(SearchAction(String.format(dialLabelFormat, q), q, false))
            add(
                SearchAction(
                    label = engineName(webSearchTemplate) ?: webSearchLabel,
                    query = q,
                    webSearch = true,
                    urlTemplate = webSearchTemplate,
                    appPackage = webSearchPackage,
                ),
            )
        }
    }

    /**
     * A readable engine name derived from the configured search-URL template's
     * hostname: known engines are named explicitly; anything else falls back to
     * the first non-generic host label, capitalized. `null` when the template
     * or its host is blank (the caller then uses the given web search label).
     */
    internal fun engineName(template: String): String? {
        if (template.isBlank()) return null
        val authority = template.substringAfter("://").substringBefore('/')
        val host = authority.substringAfter('@').substringBefore(':').lowercase()
        if (host.isBlank()) return null
        when {
            "google." in host -> return "Google"
            "duckduckgo" in host -> return "DuckDuckGo"
            "bing." in host -> return "Bing"
            "ecosia" in host -> return "Ecosia"
            "startpage" in host -> return "Startpage"
            "qwant" in host -> return "Qwant"
            "brave" in host -> return "Brave"
        }
        // Unknown engine: first non-generic host label, capitalized.
        val sld = host.split('.').firstOrNull { it !in subdomains && it.isNotBlank() }
        return sld?.replaceFirstChar { it.uppercase() }
    }

    // Characters removed before the phone-number shape check.
    private val PHONE_STRIP_REGEX = Regex("[\\s().-]")

    /**
     * Conservative phone-number shape check. After stripping, requires digits
     * (plus an optional leading `+`) only, 3–20 chars, and at least 3 digits.
     */
    fun looksLikePhoneNumber(query: String): Boolean {
        val stripped = query.replace(PHONE_STRIP_REGEX, "")
        if (stripped.length !in 3..20) return false
        if (!stripped.all { it.isDigit() || it == '+' }) return false
        if (stripped.count { it == '+' } > 1) return false
        if ('+' in stripped && !stripped.startsWith("+")) return false
        return stripped.count { it.isDigit() } >= 3
    }
}
