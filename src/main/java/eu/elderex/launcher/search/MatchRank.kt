package eu.elderex.launcher.search

import com.aallam.similarity.JaroWinkler
import kotlin.ranges.coerceIn

/**
 * How well a search query matches a name: Jaro-Winkler similarity, with bonuses when the name
 * starts with or contains the query.
 *
 * Matches on primary fields keep their full score; secondary fields are scaled down so they sort below.
 */
internal class MatchRank(
    private val similarity: Float,
    private val prefix: Boolean,
    private val substring: Boolean,
    private val primary: Boolean,
) : Comparable<MatchRank> {
    /*
    The composite score: similarity plus the prefix and substring bonuses, clamped to [0, 1],
    then scaled to 0.8 for secondary fields.
    */
    val value
        get() = (
            (similarity + (if (prefix) 0.2f else 0f) + (if (substring) 0.8f else 0f)).coerceIn(0f, 1f)
            ) * if(primary) 1f else .8f

    /**
     * A name containing the query scores at least 0.8 before scaling. For example, similarity 0.5
     * plus 0.8 clamps to 1, or 0.8 for a secondary field.
     */
    override fun compareTo(other: MatchRank): Int = value.compareTo(other.value)

    companion object {
        private val jaroWinkler = JaroWinkler()

        /**
         * The rank of an empty query, or of a query with no names to match against.
         */
        val Empty = MatchRank(0f, false, false, true)

        /**
         * Scores a query as the best candidate name it reaches.
         *
         * Names in **primary** count fully, names in **secondary** are weighted down.
         * The best of all fields counts.
         */
        fun of(
            query: String,
            primary: Iterable<String> = emptyList(),
            secondary: Iterable<String> = emptyList(),
        ): MatchRank {
            if (query.isEmpty()) return Empty
            // On a tie the primary match is kept, since coerceAtLeast returns the receiver unless
            // it is smaller.
            return bestMatch(query, primary, true)
                .coerceAtLeast(bestMatch(query, secondary, false))
        }

        private fun bestMatch(query: String, fields: Iterable<String>, primary: Boolean) = fields.fold(null as MatchRank?) { best, name ->
            val match = MatchRank(
                jaroWinkler.similarity(query, name).toFloat(),
                name.startsWith(query, ignoreCase = true),
                name.contains(query, ignoreCase = true),
                primary,
            )
            // The strict comparison keeps the earliest of equally scored names. An empty list
            // gives Empty.
            if (best == null || best < match) match else best
        } ?: Empty
    }
}
