package eu.elderex.launcher.ui.launcher.apps

import eu.elderex.launcher.search.MatchRank
import java.text.Collator
import java.text.Normalizer
import java.util.Comparator
import kotlin.text.Regex

/**
 * Search over the application list, ranked per [eu.elderex.launcher.search.MatchRank]
 * on the display label and the package name.
 */
object AppMatcher {

    private val COMBINING_MARKS = Regex("\\p{Mn}+")

    /**
     * Normalization for matching: trim → NFD → strip [COMBINING_MARKS] → lowercase.
     *
     * `Normalizer.normalize` does not change case, so the final `lowercase`
     * is needed for case-insensitive matching.
     */
    fun normalize(text: String): String =
        Normalizer.normalize(text.trim(), Normalizer.Form.NFD)
            .replace(COMBINING_MARKS, "")
            .lowercase()

    /** Browsing order: alphabetical by label, ignoring case ([Collator.SECONDARY]). */
    fun alphabetical(items: List<AppEntry>): List<AppEntry> = items.sortedWith(labelOrder())

    /**
     * Matches [query] against the name and the package of the entries and ranks
     * them by rank value ([MatchRank]), best first, with alphabetical order as
     * tie-breaker; entries ranked below 0.8 are dropped. Component-shaped
     * queries (`pkg/act` or `pkg:act`, optionally with `app://`) are matched
     * exactly first; if that returns no results, they fall through to text
     * search. A blank [query] returns alphabetical order.
     */
    fun rank(items: List<AppEntry>, query: String): List<AppEntry> {
        val trimmed = query.trim()
        if (trimmed.isEmpty()) return alphabetical(items)

        val component = componentQuery(trimmed)
        if (component != null) {
            val (pkg, act) = component
            val exact = items.filter { app ->
                app.packageName.equals(pkg, ignoreCase = true) &&
                        (act == null || app.activityName.endsWith(act, ignoreCase = true))
            }
            // Fall through to text search if the component query matches nothing.
            if (exact.isNotEmpty()) return exact
        }

        val needle = normalize(trimmed)
        val order = labelOrder()
        val ranked = items.mapNotNull { app ->
            val rank = MatchRank.of(
                needle,
                listOf(normalize(app.displayLabel)),
                listOf(normalize(app.packageName)),
            )
            if (rank.value < 0.8f) {
                null
            } else {
                app to rank.value
            }
        }.sortedWith { (a, ra), (b, rb) ->
            val byQuality = rb.compareTo(ra) // highest rank first
            if (byQuality != 0) byQuality else order.compare(a, b)
        }
        return ranked.map { (app, _) -> app }
    }

    /** Alphabetical by display label. */
    fun labelOrder(): Comparator<AppEntry> {
        val collator = Collator.getInstance()
        collator.strength = Collator.SECONDARY
        return Comparator { a, b ->
            collator.compare(a.displayLabel, b.displayLabel)
        }
    }

    /**
     * Splits a query into (package, activity) if it has the shape of a component,
     * with or without the `app://` prefix: `pkg/activity`, or `pkg:activity`
     * (the form of [AppEntry.key], a trailing user serial is dropped).
     *
     * `/` is checked before `:`. An empty activity part becomes `null`.
     * Anything else, or a package part without a `.`, is `null`.
     */
    fun componentQuery(query: String): Pair<String, String?>? {
        val body = query.removePrefix("app://")
        val (pkg, act) = when {
            '/' in body -> {
                body.substringBefore('/') to body.substringAfter('/').ifEmpty { null }
            }

            ':' in body -> {
                body.substringBefore(':') to body.substringAfter(':').substringBefore(':').ifEmpty { null } // drops a trailing user serial
            }

            else -> return null
        }
        // Needs a package name with at least one '.'.
        return if (pkg.isEmpty() || '.' !in pkg) null else pkg to act
    }
}
