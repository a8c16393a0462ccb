/*
 * Checks the search helpers through their public entry points with fixed inputs: the calculator's
 * evaluate, Units parse then run with an optional rate map, SearchActions, Websites.parse, and the
 * app and contact rankers. Tests pair inputs with the exact value or text expected, and most also
 * give inputs that must come back null, empty or left out. The default locale is pinned to US once
 * for the class, because expected strings such as grouped numbers depend on it.
 */
package eu.elderex.launcher.ui.launcher.search

import eu.elderex.launcher.ui.launcher.actions.SearchActions
import eu.elderex.launcher.ui.launcher.apps.AppEntry
import eu.elderex.launcher.ui.launcher.apps.AppMatcher
import eu.elderex.launcher.ui.launcher.calculator.Calculator
import eu.elderex.launcher.ui.launcher.contacts.Contact
import eu.elderex.launcher.ui.launcher.contacts.ContactMatcher
import eu.elderex.launcher.ui.launcher.units.Units
import eu.elderex.launcher.ui.launcher.websites.Websites
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/** The rules the search sections rest on: calculator, units and currencies, actions, websites, matchers. */
class SearchRulesTest {
    companion object {
        /**
         * Runs once before any test in the class; without it the expected "1,234.5" would depend
         * on the machine's locale.
         */
        @BeforeClass @JvmStatic
        fun locale() = Locale.setDefault(Locale.US)
    }

    /**
     * The package is org.test plus the label's letters in lower case, so "Café Finder" gives
     * org.test.caféfinder, and the component class is that package plus .Main.
     */
    private fun app(label: String, pkg: String = "org.test.${label.lowercase().filter(Char::isLetter)}") =
        AppEntry(pkg, "$pkg.Main", label)

    @Test
    fun calculatorPrecedenceRadixAndErrors() {
        assertEquals(84.0, Calculator.evaluate("12*(3+4)")!!.value, 0.0)
        assertEquals(14.0, Calculator.evaluate("2+3*4")!!.value, 0.0)
        // 512 is 2^(3^2) = 2^9; left grouping would give (2^3)^2 = 64, so the power operator must
        // group to the right.
        assertEquals(512.0, Calculator.evaluate("2^3^2")!!.value, 0.0)
        assertEquals(255.0, Calculator.evaluate("0xff")!!.value, 0.0)
        // The comma is read as a decimal mark, and the result text is grouped by thousands.
        assertEquals("1,234.5", Calculator.evaluate("1234,5")!!.result)
        assertEquals("2×π", Calculator.evaluate("2 * pi")!!.readableTerm())
        assertNull(Calculator.evaluate("1/0"))
        assertNull(Calculator.evaluate("2 3"))
        assertNull(Calculator.evaluate("hello"))
    }

    @Test
    fun unitsParseConvertAndTemperature() {
        assertEquals("3.107 mi", Units.run(Units.parse("5 km to mi")!!, null)!!.output)
        // 68 °F gives (68 − 32) × 5 / 9 = 20 °C.
        assertEquals("20 c", Units.run(Units.parse("68 f to c")!!, null)!!.output)
        // Without a target the unit's counterpart is used.
        assertEquals("ft", Units.parse("3 m")!!.to.symbol)
        assertNull(Units.parse("5 km to kg"))
        assertNull(Units.parse("hello world"))
    }

    @Test
    fun currenciesGoThroughEuroAndNeedRates() {
        val rates = mapOf("USD" to 2.0, "GBP" to 0.5)
        // Rates are units per euro: 100 USD / 2.0 = 50 EUR, then 50 × 0.5 = 25 GBP.
        assertEquals("25 gbp", Units.run(Units.parse("100 usd to gbp")!!, rates)!!.output)
        // The euro sign works as a prefix: 10.5 EUR × 2.0 = 21 USD.
        assertEquals("21 usd", Units.run(Units.parse("€10.5 in usd")!!, rates)!!.output)
        assertNull(Units.run(Units.parse("10 eur to usd")!!, null))
        // CHF has no entry in the rate map, so the conversion gives null although the query
        // parses.
        assertNull(Units.run(Units.parse("10 eur to chf")!!, rates))
    }

    @Test
    fun actionsOfferCallForNumbersAndNameTheEngine() {
        val withNumber = SearchActions.of("+31 6 1234 5678", "Search the web", "Call", "", "")
        // With a phone-like query the call action comes first (webSearch false) and the web search
        // second, and the call keeps the query text unchanged.
        assertEquals(listOf(false, true), withNumber.map { it.webSearch })
        assertEquals("+31 6 1234 5678", withNumber[0].query)
        assertEquals(1, SearchActions.of("pizza", "Search the web", "Call", "", "").size)
        assertTrue(SearchActions.of("  ", "w", "c", "", "").isEmpty())
        assertFalse(SearchActions.looksLikePhoneNumber("6+1234"))
        assertEquals("Example", SearchActions.engineName("https://www.example.org/?q=\${1}"))
        assertEquals("DuckDuckGo", SearchActions.engineName("https://duckduckgo.com/?q=\${1}"))
        assertNull(SearchActions.engineName(""))
    }

    @Test
    fun websitesAreWebAddressesOnly() {
        assertEquals("example.org", Websites.parse(" example.org ")!!.url)
        assertEquals("https://a.example.org/x?y=1", Websites.parse("https://a.example.org/x?y=1")!!.url)
        assertNull(Websites.parse("5 km to mi"))
        assertNull(Websites.parse("12.5"))
        assertNull(Websites.parse("calculator"))
    }

    @Test
    fun appMatcherRanksPrefixFirstIgnoresAccentsAndDropsMisses() {
        val apps = listOf(app("Clock"), app("Calculator"), app("Café Finder"), app("Maps"))
        assertEquals("Calculator", AppMatcher.rank(apps, "calc").first().label)
        // "cafe" matches "Café" with the accent ignored, and no other label matches it.
        assertEquals(listOf("Café Finder"), AppMatcher.rank(apps, "cafe").map { it.label })
        assertFalse(AppMatcher.rank(apps, "calc").any { it.label == "Maps" })
        // A blank query keeps every app, sorted by label.
        assertEquals(listOf("Café Finder", "Calculator", "Clock", "Maps"), AppMatcher.rank(apps, " ").map { it.label })
        // A component-shaped query picks the app exactly.
        assertEquals(listOf("Maps"), AppMatcher.rank(apps, "org.test.maps/org.test.maps.Main").map { it.label })
    }

    @Test
    fun contactMatcherRanksNamesWithoutAccents() {
        val contacts = listOf(Contact(1, "a", "Anna de Vries"), Contact(2, "b", "Élodie Martin"), Contact(3, "c", "Bram"))
        assertEquals(listOf("Élodie Martin"), ContactMatcher.rank(contacts, "elodie").map { it.name })
        assertEquals(listOf("Anna de Vries", "Bram", "Élodie Martin"), ContactMatcher.rank(contacts, "").map { it.name })
    }
}
