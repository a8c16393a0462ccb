package eu.elderex.launcher.ui.launcher.contacts

import eu.elderex.launcher.search.MatchRank
import eu.elderex.launcher.ui.launcher.apps.AppMatcher
import java.text.Collator

/** Search across the address book, ranked by how well each name matches.
 *
 *  Names and queries are normalized the same way the app drawer does. */
object ContactMatcher {

    /** [contacts] ranked for [query]; names scoring below 0.8 are dropped. A blank query lists them all,
     *  alphabetical. */
    fun rank(contacts: List<Contact>, query: String): List<Contact> {
        if (query.isBlank()) return alphabetical(contacts)
        val needle = AppMatcher.normalize(query)
        // Sorting stays stable, so contacts with equal scores remain alphabetical.
        return alphabetical(contacts)
            .mapNotNull {
                val rank = MatchRank.of(needle, listOf(AppMatcher.normalize(it.name)))
                // Scores are compared as floats, and a score of exactly 0.8 is kept.
                if (rank.value < 0.8f) null else it to rank.value
            }
            .sortedByDescending { (_, score) -> score }
            .map { (contact, _) -> contact }
    }

    /** Unicode collation, so "Élodie" files with the E's rather than after Z. */
    fun alphabetical(contacts: List<Contact>): List<Contact> {
        // Primary strength ignores accents and case, so "élodie" and "Elodie" compare equal. Order
        // follows the default locale.
        val collator = Collator.getInstance().apply { strength = Collator.PRIMARY }
        return contacts.sortedWith { a, b -> collator.compare(a.name, b.name) }
    }
}
