/*
 * Turns a typed phrase such as "12 ft in cm" into a pair of display strings, using a fixed table
 * of units grouped by dimension. convert calls parse to get a Plan, fetches exchange rates only
 * when the source unit is a currency, and passes both to run. run chooses linear scaling, a
 * temperature formula or a currency cross rate according to the dimension. parse resolves unit
 * words through a lookup map built once from the table, and it lower-cases the words first, so
 * every symbol and alias in the table must be lower case.
 */
package eu.elderex.launcher.ui.launcher.units

import android.content.Context
import java.text.DecimalFormat
import kotlin.math.abs

/**
 * Unit and currency conversion. The conversion factors are built in; currency rates come from
 * [Currencies].
 * ```
 *   5 km to mi
 *   12 ft in cm
 *   68 f to c
 *   100 usd to eur
 * ```
 */
object Units {

    /**
     * One row of the table. factor is the size of one unit in its dimension's base unit, and only
     * the linear path of run uses it. counterpart is the symbol to convert to when the phrase
     * names no target. Conversion is allowed only between units with the same dimension.
     */
    data class Unit(
        val symbol: String,
        val factor: Double,
        val dimension: String,
        val counterpart: String,
        val aliases: Set<String>,
    )

    /**
     * A parsed request whose from and to units have already been checked to share a dimension.
     */
    data class Plan(val value: Double, val from: Unit, val to: Unit)

    /**
     * Shorthand for building the table; it collects the trailing aliases into a set.
     */
    fun u(
        symbol: String,
        factor: Double,
        dimension: String,
        counterpart: String,
        vararg aliases: String,
    ): Unit {
        return Unit(symbol, factor, dimension, counterpart, aliases.toSet())
    }

    /**
     * Lookups go through byName, so a new unit needs a lower-case symbol and aliases. Its
     * counterpart must itself be a symbol or alias in this list with the same dimension, or parse
     * returns null for phrases that name no target.
     */
    private val units: List<Unit> = listOf(
        // Length, base meter.
        u("mm", 1e-3, "length", "in",  "millimeter", "millimeters", "millimetre", "millimetres"),
        u("cm", 1e-2, "length", "in",  "centimeter", "centimeters", "centimetre", "centimetres"),
        u("m",  1.0,  "length", "ft",  "meter", "meters", "metre", "metres"),
        u("km", 1000.0, "length", "mi", "kilometer", "kilometers", "kilometre", "kilometres"),
        u("in", 0.0254, "length", "cm", "inch", "inches", "\""),
        u("ft", 0.3048, "length", "m",  "foot", "feet", "'"),
        u("yd", 0.9144, "length", "m",  "yard", "yards"),
        u("mi", 1609.344, "length", "km", "mile", "miles"),
        u("nmi", 1852.0, "length", "km", "nautical mile", "nautical miles"),

        // Mass, base kilogram.
        u("mg", 1e-6, "mass", "g",  "milligram", "milligrams"),
        u("g",  1e-3, "mass", "oz", "gram", "grams", "gramme", "grammes"),
        u("kg",  1.0, "mass", "lb", "kilogram", "kilograms", "kilo", "kilos"),
        u("t",  1000.0, "mass", "lb", "tonne", "tonnes"),
        u("oz", 0.028349523125, "mass", "g", "ounce", "ounces"),
        u("lb", 0.45359237,  "mass", "kg", "pound", "pounds", "lbs"),
        u("st", 6.35029318,  "mass", "kg", "stone", "stones"),

        // Volume, base liter.
        u("ml", 1e-3, "volume", "floz", "milliliter", "milliliters", "millilitre", "millilitres"),
        u("l",  1.0,  "volume", "gal",  "liter", "liters", "litre", "litres"),
        u("m3", 1000.0, "volume", "ft3", "cubic meter", "cubic meters", "m³"),
        u("cm3", 1e-3, "volume", "in3", "cubic centimeter", "cc", "cm³"),
        u("in3", 0.016387064, "volume", "cm3", "cubic inch", "cubic inches", "in³"),
        u("ft3", 28.316846592, "volume", "m3", "cubic foot", "cubic feet", "ft³"),
        u("gal", 3.785411784, "volume", "l", "gallon", "gallons"),
        u("pt", 0.473176473, "volume", "l", "pint", "pints"),
        u("cup", 0.2365882365, "volume", "ml", "cups"),
        u("floz", 0.0295735295625, "volume", "ml", "fluid ounce", "fluid ounces"),
        u("tbsp", 0.01478676478125, "volume", "ml", "tablespoon", "tablespoons"),
        u("tsp", 0.00492892159375, "volume", "ml", "teaspoon", "teaspoons"),

        // Area, base square meter.
        u("mm2", 1e-6, "area", "in2", "square millimeter", "mm²"),
        u("cm2", 1e-4, "area", "in2", "square centimeter", "cm²"),
        u("m2", 1.0, "area", "ft2", "square meter", "square meters", "m²"),
        u("km2", 1e6, "area", "ha", "square kilometer", "square kilometers", "km²"),
        u("ha", 10000.0, "area", "acre", "hectare", "hectares"),
        u("in2", 0.00064516, "area", "cm2", "square inch", "square inches", "in²"),
        u("ft2", 0.09290304, "area", "m2", "square foot", "square feet", "ft²"),
        u("yd2", 0.83612736, "area", "m2", "square yard", "square yards", "yd²"),
        u("acre", 4046.8564224, "area", "ha", "acres"),

        // Data, base byte (SI and binary prefixes).
        u("b",  1.0, "data", "kb", "byte", "bytes"),
        u("kb", 1e3, "data", "kib", "kilobyte", "kilobytes"),
        u("mb", 1e6, "data", "mib", "megabyte", "megabytes"),
        u("gb", 1e9, "data", "gib", "gigabyte", "gigabytes"),
        u("tb", 1e12, "data", "tib", "terabyte", "terabytes"),
        u("kib", 1024.0, "data", "kb", "kibibyte", "kibibytes"),
        u("mib", 1048576.0, "data", "mb", "mebibyte", "mebibytes"),
        u("gib", 1073741824.0, "data", "gb", "gibibyte", "gibibytes"),
        u("tib", 1099511627776.0, "data", "tb", "tebibyte", "tebibytes"),

        // Time, base second.
        u("ms", 1e-3, "time", "s",  "millisecond", "milliseconds"),
        u("s",  1.0,  "time", "min", "sec", "second", "seconds"),
        u("min", 60.0, "time", "h", "minute", "minutes"),
        u("h",  3600.0, "time", "min", "hr", "hour", "hours"),
        u("d",  86400.0, "time", "h", "day", "days"),
        u("week", 604800.0, "time", "d", "weeks"),

        // Speed, base meters per second.
        u("m/s", 1.0, "speed", "km/h", "mps"),
        u("km/h", 0.2777777777777778, "speed", "mph", "kph", "kmh"),
        u("mph", 0.44704, "speed", "km/h"),
        u("knot", 0.514444444444, "speed", "km/h", "knots", "kn"),
        u("ft/s", 0.3048, "speed", "km/h", "fps"),

        // Temperature, handled by its own dimension in run().
        u("c", 1.0, "temperature", "f", "°c", "celsius", "centigrade"),
        u("f", 1.0, "temperature", "c", "°f", "fahrenheit"),
        u("k", 1.0, "temperature", "c", "kelvin"),

        // Currencies, base EUR. The factor is unused, the rates come from Currencies.
        u("eur", 1.0, "currency", "usd", "euro", "euros", "€"),
        u("usd", 1.0, "currency", "eur", "dollar", "dollars", "$"),
        u("gbp", 1.0, "currency", "eur", "pound sterling", "£"),
        u("huf", 1.0, "currency", "eur", "forint", "forints"),
        u("chf", 1.0, "currency", "eur", "swiss franc"),
        u("pln", 1.0, "currency", "eur", "zloty", "zł"),
        u("czk", 1.0, "currency", "eur", "koruna"),
        u("jpy", 1.0, "currency", "eur", "yen", "¥"),
        u("cad", 1.0, "currency", "eur", "canadian dollar"),
        u("aud", 1.0, "currency", "eur", "australian dollar"),
        u("sek", 1.0, "currency", "eur", "swedish krona"),
        u("nok", 1.0, "currency", "eur", "norwegian krone"),
        u("dkk", 1.0, "currency", "eur", "danish krone"),
        u("ron", 1.0, "currency", "eur", "romanian leu"),
        u("try", 1.0, "currency", "eur", "turkish lira"),
        u("inr", 1.0, "currency", "eur", "indian rupee"),
        u("cny", 1.0, "currency", "eur", "yuan"),
        u("krw", 1.0, "currency", "eur", "won"),
        u("sgd", 1.0, "currency", "eur", "singapore dollar"),
        u("hkd", 1.0, "currency", "eur", "hong kong dollar"),
        u("nzd", 1.0, "currency", "eur", "new zealand dollar"),
        u("brl", 1.0, "currency", "eur", "real"),
        u("zar", 1.0, "currency", "eur", "rand"),
        u("mxn", 1.0, "currency", "eur", "peso"),
        u("myr", 1.0, "currency", "eur", "ringgit"),
        u("thb", 1.0, "currency", "eur", "baht"),
        u("idr", 1.0, "currency", "eur", "rupiah"),
        u("php", 1.0, "currency", "eur", "philippine peso"),
        u("ils", 1.0, "currency", "eur", "shekel"),
        u("isk", 1.0, "currency", "eur", "icelandic krona"),
    )

    /**
     * Maps each symbol and each alias to its unit. If a key appears twice, the unit listed later
     * wins, since put overwrites.
     */
    private val byName: Map<String, Unit> = buildMap {
        for (unit in units) {
            put(unit.symbol, unit)
            for (alias in unit.aliases) put(alias, unit)
        }
    }

    /** "5 km to mi", "12 ft in cm", "68 f to c", or "100 usd to eur". Null when not a conversion or a rate is missing. */
    suspend fun convert(context: Context, expression: String): Conversion? {
        // Returns null at the first failure, in either parse or run, with no partial result.
        val plan = parse(expression) ?: return null
        // Non-currency plans pass null rates, which run only reads in its currency branch.
        val rates = if (plan.from.dimension == "currency") Currencies.rates(context) else null
        return run(plan, rates)
    }

    /** A number followed by the rest, as in "5km in mi". */
    private val numberFirst = Regex("^([+\\-]?\\d+(?:[.,]\\d+)?)\\s*(.+)$")

    /** A currency symbol before the number, as in "€5.36 to usd". */
    private val symbolFirst = Regex("^([€$£¥]|zł|Ft)\\s*(\\d.*)$")

    /** Runs of whitespace, collapsed to a single space. */
    private val whitespace = Regex("\\s+")

    /** A leading phrase to strip, "convert", "what is", or "how much is". */
    private val prefixes = Regex("^(?:convert|what is|how much is)\\s+", RegexOption.IGNORE_CASE)

    /** A lone "Ft", read as the forint. */
    private val forint = Regex("\\bFt\\b")

    /** The words to, in, into or as between spaces, or the symbols -> => = > with loose spaces. */
    private val separators = Regex("\\s+(?:to|in|into|as)\\s+|\\s*(?:->|=>|=|>)\\s*")

    /**
     * Normalises the phrase, reads the leading number, then splits the rest into source and target
     * words. For example, "convert 5 km to mi" loses its prefix, yields 5.0 and the tail "km to
     * mi", splits into km and mi, and returns Plan(5.0, km, mi).
     */
    fun parse(expression: String): Plan? {
        val body = expression.trim()
            .replace(prefixes, "")
            .replace(whitespace, " ")
        // Input made only of whitespace ends here.
        if (body.isEmpty()) return null

        // A lone "Ft" is the forint.
        var rest = body.replace(forint, "huf")

        // A leading symbol moves behind the number, "$100.50 to eur" becomes "100.50 $ to eur".
        symbolFirst.find(rest)?.let { symbol ->
            val amount = numberFirst.find(symbol.groupValues[2])
            // The rewrite happens only when text follows the number. "€5" alone has nothing after
            // it, so it stays unchanged and the numberFirst match below fails.
            if (amount != null) {
                rest = "${amount.groupValues[1]} ${symbol.groupValues[1]} ${amount.groupValues[2]}"
            }
        }

        // The number must come first. Anything before it, other than a leading symbol moved behind
        // it above, gives null.
        val head = numberFirst.find(rest) ?: return null
        // A comma is read as a decimal point, so "1,5" becomes 1.5.
        val value = head.groupValues[1].replace(',', '.').toDoubleOrNull() ?: return null
        // The forint swap ran before lower-casing and is case-sensitive, so "ft" for feet is left
        // alone.
        val tail = head.groupValues[2].trim().lowercase()
        if (tail.isEmpty()) return null

        // With limit 2 the split happens only at the first separator, so "m in in" gives m and in.
        // A word separator needs whitespace before it, so the leading "in" of "in to cm" is not
        // taken as one.
        val split = separators.split(tail, limit = 2)
        val from = byName[split[0].trim()] ?: return null
        // With no target, the counterpart is used, so "68 f" acts as "68 f to c". A target word
        // that is not in the table yields null rather than falling back to the counterpart.
        val to = if (split.size == 2) byName[split[1].trim()] ?: return null else byName[from.counterpart] ?: return null
        // Mixing dimensions, such as "5 km to kg", returns null.
        if (from.dimension != to.dimension) return null
        return Plan(value, from, to)
    }

    /**
     * Temperature and currency need their own paths because their factors are all 1.0; other
     * dimensions scale through the base unit. For "12 ft in cm" that is 12 * 0.3048 / 0.01 =
     * 365.76.
     */
    fun run(plan: Plan, rates: Map<String, Double>?): Conversion? {
        // Branches on the source dimension only, relying on parse having matched both units.
        val result = when (plan.from.dimension) {
            "temperature" -> plan.value.temperature(plan.from, plan.to)
            "currency" -> plan.value.currency(plan.from, plan.to, rates) ?: return null
            else -> plan.value * plan.from.factor / plan.to.factor
        }
        // The input value is printed with number() and the result with format(), so "5 km to mi"
        // shows "5 km" and "3.107 mi" (5 * 1000 / 1609.344 = 3.10686).
        return Conversion(
            "${plan.value.number()} ${plan.from.symbol}",
            "${result.format()} ${plan.to.symbol}",
        )
    }

    /** Converts through EUR; rates are keyed by the upper-case symbol and given in units per EUR. */
    fun Double.currency(from: Unit, to: Unit, rates: Map<String, Double>?): Double? {
        // Without rates, no currency result is possible.
        rates ?: return null
        // Dividing by the source rate gives euros. With USD at 1.25, 100 usd is 80 eur.
        val asEur = if (from.symbol == "eur") this else this / (rates[from.symbol.uppercase()] ?: return null)
        // Multiplying by the target rate completes the cross rate. With GBP at 0.8, those 80 eur
        // become 64 gbp. A missing key for either side returns null.
        return if (to.symbol == "eur") asEur else asEur * (rates[to.symbol.uppercase()] ?: return null)
    }

    /**
     * Converts through Celsius, so each unit needs only a to-Celsius and a from-Celsius formula.
     * For "300 k to f", 300 K is 26.85 °C, which is 80.33 °F.
     */
    fun Double.temperature(from: Unit, to: Unit): Double {
        // Celsius falls into the else case and passes through unchanged; the same holds in the
        // second when.
        val celsius = when (from.symbol) {
            "f" -> (this - 32.0) * 5.0 / 9.0
            "k" -> this - 273.15
            else -> this
        }
        return when (to.symbol) {
            "f" -> celsius * 9.0 / 5.0 + 32.0
            "k" -> celsius + 273.15
            else -> celsius
        }
    }

    /**
     * Whole values print without decimals or grouping, so 1000.0 shows as "1000". Other values use
     * grouping and at most three decimals, with the default locale's symbols, such as "1,234.5" in
     * English.
     */
    fun Double.number(): String =
        if (this == toLong().toDouble()) toLong().toString() else DecimalFormat("#,##0.###").format(this)

    /**
     * Results of a million or more, or nonzero results below 0.001, switch to scientific form. For
     * example, 5 tb to b gives "5E12" and 0.5 mg to kg gives "5E-7". Zero stays "0".
     */
    fun Double.format(): String =
        if (abs(this) >= 1e6 || (this != 0.0 && abs(this) < 1e-3)) {
            DecimalFormat("#.###E0").format(this)
        } else {
            DecimalFormat("#,##0.###").format(this)
        }
}
