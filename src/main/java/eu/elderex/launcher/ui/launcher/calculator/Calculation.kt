package eu.elderex.launcher.ui.launcher.calculator

import java.util.Locale

/**
 * One evaluated calculator run: the trimmed expression [term] and its numeric [value].
 * [result] formats value via [Calculator.format];
 * [readableTerm] swaps the operators for Unicode symbols for display.
 */
internal data class Calculation(val term: String, val value: Double) {

    val result: String get() = Calculator.format(value)

    fun readableTerm(): String {
        val trimmed = term.trim()
        // A term that is one 0x/0b/0 literal is shown as its digits plus a subscript radix
        // marker, bypassing the operator replacements.
        radixOf(trimmed)?.let { (digits, marker) -> return digits + marker }
        // Spaces are dropped before the symbol swaps, so "2 * pi" reads "2×π".
        return trimmed
            .replace(WHITESPACE_REGEX, "")
            .replace(PI_REGEX, "π")
            .replace("*", "×")
            .replace("/", "÷")
            .replace("-", "−")
    }

    /**
     * Same prefix rules as Calculator.number, for a term that is one literal: hex and binary need
     * only their digits after the prefix. Octal needs a leading 0, more than one character and
     * only digits 0–7 after it, so "0" and "09" give null.
     */
    fun radixOf(term: String): Pair<String, String>? = when {
        term.lowercase(Locale.ROOT).startsWith("0x") && term.drop(2).all { it.isDigit() || it.lowercaseChar() in 'a'..'f' } -> {
            term.substring(2).uppercase(Locale.ROOT) to "₁₆"
        }
        term.lowercase(Locale.ROOT).startsWith("0b") && term.drop(2).all { it == '0' || it == '1' } -> {
            term.substring(2) to "₂"
        }
        term.length > 1 && term.startsWith("0") && term.drop(1).all { it in '0'..'7' } -> {
            term.substring(1) to "₈"
        }
        else -> null
    }

    companion object {
        val WHITESPACE_REGEX = Regex("\\s+")
        val PI_REGEX = Regex("pi", RegexOption.IGNORE_CASE)
    }
}
