package eu.elderex.launcher.ui.launcher.calculator

import java.text.DecimalFormat
import java.util.Locale
import kotlin.math.abs
import kotlin.math.pow

/**
 * Pure evaluator for the launcher's calculator: an operator-precedence parser plus a
 * formatter. Accepts `0x` hex, `0b` binary, leading-`0` octal, `,` as a decimal
 * separator, and the names `π`/`pi` and `e`.
 */
internal object Calculator {

    /**
     * Evaluate [expression]; null for blank or unparseable input, or a non-finite result.
     */
    fun evaluate(expression: String): Calculation? {
        val term = expression.trim()
        if (term.isEmpty()) return null
        val value = try {
            Parser(term).parse()
        } catch (e: ArithmeticException) {
            return null
        } catch (e: IllegalArgumentException) {
            return null
        }
        // Overflow such as 10^400, 0^-1 and (-8)^0.5 give Infinity or NaN instead of throwing, so
        // they are rejected here.
        if (value.isNaN() || value.isInfinite()) return null
        return Calculation(term, value)
    }

    /** [value] as `#,##0.######`, or scientific `0.######E0` for very small or large magnitudes. */
    fun format(value: Double): String {
        val magnitude = abs(value)
        val pattern = when {
            // Zero is excluded, otherwise it would print as "0E0". For example, 0.00005 formats as
            // "5E-5".
            magnitude < 1e-4 && value != 0.0 -> "0.######E0"
            magnitude > 1e10 -> "0.######E0"
            else -> "#,##0.######"
        }
        // DecimalFormat(String) uses the default locale's symbols, so grouping and decimal marks
        // follow the device.
        return DecimalFormat(pattern).format(value)
    }

    /**
     * Recursive-descent parser/evaluator, lowest to highest precedence:
     * `expression := term (('+' | '-') term)*` > `term := power (('*' | '/' | '%') power)*`
     * > `power := unary ('^' power)?` (right-assoc) > `unary := ('+' | '-') unary | primary`
     * > `primary := number | name | '(' expression ')'`.
     */
    class Parser(private val text: String) {
        var at = 0

        fun parse(): Double {
            val value = expression()
            skipSpaces()
            // All input must be consumed. "2 3" stops after 2 and fails here.
            require(at == text.length) { "trailing text at $at" }
            return value
        }

        fun expression(): Double {
            var value = term()
            while (true) {
                skipSpaces()
                when (peek()) {
                    '+' -> { at++; value += term() }
                    '-' -> { at++; value -= term() }
                    else -> return value
                }
            }
        }

        fun term(): Double {
            var value = power()
            while (true) {
                skipSpaces()
                when (peek()) {
                    '*' -> { at++; value *= power() }
                    '/' -> {
                        at++
                        val divisor = power()
                        // Double division by zero would not throw. This check makes "1/0" and
                        // "1%0" yield null.
                        if (divisor == 0.0) throw ArithmeticException("division by zero")
                        value /= divisor
                    }
                    '%' -> {
                        at++
                        val divisor = power()
                        if (divisor == 0.0) throw ArithmeticException("modulo by zero")
                        value %= divisor
                    }
                    else -> return value
                }
            }
        }

        fun power(): Double {
            val base = unary()
            skipSpaces()
            // Exponent via full power() recursion binds right (2^3^2 = 2^9); the base is a
            // unary, so -2^2 = (-2)^2 = 4.
            return if (peek() == '^') {
                at++
                base.pow(power())
            } else {
                base
            }
        }

        fun unary(): Double {
            skipSpaces()
            return when (peek()) {
                '-' -> { at++; -unary() }
                '+' -> { at++; unary() }
                else -> primary()
            }
        }

        fun primary(): Double {
            skipSpaces()
            val current = peek() ?: throw IllegalArgumentException("unexpected end")
            return when {
                current == '(' -> {
                    at++
                    val inner = expression()
                    skipSpaces()
                    require(peek() == ')') { "missing )" }
                    at++
                    inner
                }
                current.isDigit() || current == '.' || current == ',' -> number()
                current.isLetter() -> constant()
                else -> throw IllegalArgumentException("unexpected $current")
            }
        }

        /** A name: `π` or `pi`, or Euler's `e`. Anything else is an error. */
        fun constant(): Double {
            val start = at
            // The whole letter run is one name, so "pie" or "ee" is rejected rather than split.
            while (at < text.length && text[at].isLetter()) at++
            val name = text.substring(start, at).lowercase(Locale.ROOT)
            return when (name) {
                "π", "pi" -> Math.PI
                "e" -> Math.E
                else -> throw IllegalArgumentException("unknown name")
            }
        }

        /** A maximal run of letters, digits, `.` and `,`, parsed as a numeric literal. */
        fun number(): Double {
            val start = at
            // Letters are taken too, so hex digits and exponents like "2e3" (2000) stay in one
            // token, while "2pi" becomes an unparseable token.
            while (at < text.length && (text[at].isLetterOrDigit() || text[at] == '.' || text[at] == ',')) {
                at++
            }
            val token = text.substring(start, at)
            // With a "." present, commas are grouping and dropped ("1,000.5" gives 1000.5).
            // Otherwise a comma is the decimal mark ("1,5" gives 1.5).
            return when {
                token.lowercase(Locale.ROOT).startsWith("0x") ->
                    token.substring(2).toLong(16).toDouble()
                token.lowercase(Locale.ROOT).startsWith("0b") ->
                    token.substring(2).toLong(2).toDouble()
                // Leading `0` with only octal digits is an octal literal; otherwise (e.g. `09`) it reads as decimal.
                token.length > 1 && token.startsWith("0") && token.drop(1).all { it in '0'..'7' } ->
                    token.substring(1).toLong(8).toDouble()
                else -> (if (token.contains('.')) token.replace(",", "") else token.replace(',', '.')).toDouble()
            }
        }

        fun peek(): Char? = if (at < text.length) text[at] else null

        fun skipSpaces() {
            while (at < text.length && text[at].isWhitespace()) at++
        }
    }
}
