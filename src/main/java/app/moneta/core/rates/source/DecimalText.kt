package app.moneta.core.rates.source

import app.moneta.core.model.money.FixedDecimal

/**
 * Exponent limit. Keeps the arithmetic below inside `Int`, preventing an overflow from wrapping silently.
 */
private const val MAX_EXPONENT = 30

/**
 * Parses a published rate to [FixedDecimal]. [nominal] is how many units of the currency one
 * published figure covers; the result is normalised to the rate for one unit.
 *
 * @throws RatesSourceException for anything that is not a usable positive rate.
 */
internal fun parseRate(text: String, nominal: Int = 1): FixedDecimal {
    val perNominal =
        try {
            FixedDecimal.parse(expandExponent(text.trim())).scaled
        } catch (cause: NumberFormatException) {
            throw RatesSourceException("Malformed rate '$text'", cause)
        } catch (cause: ArithmeticException) {
            // A rate too large for FixedDecimal arithmetic surfaces as the same domain error as every
            // other malformed one.
            throw RatesSourceException("Rate out of range '$text'", cause)
        }
    // This check runs after parsing, so malformed text is reported first; a zero nominal would
    // otherwise divide by zero below.
    if (nominal <= 0) throw RatesSourceException("Malformed nominal $nominal")
    if (perNominal <= 0L) throw RatesSourceException("Rate must be positive: '$text'")
    // Half-up rounding.
    val perUnit = (perNominal + nominal / 2) / nominal
    // A positive figure can still round to zero when spread over a large nominal, e.g. 4 over 10
    // gives (4 + 5) / 10 = 0.
    if (perUnit <= 0L) {
        throw RatesSourceException("Rate '$text' per $nominal is below precision")
    }
    return FixedDecimal(perUnit)
}

/**
 * Rewrites a scientific-notation literal as a plain decimal, because [FixedDecimal] parses only
 * plain text. Pure string work, so it stays deterministic and cannot overflow the way a
 * `pow(10, exponent)` would.
 */
internal fun expandExponent(text: String): String {
    val markerAt = text.indexOfFirst { it == 'e' || it == 'E' }
    if (markerAt < 0) return text
    val exponent = text.substring(markerAt + 1).removePrefix("+").toIntOrNull()
        ?: throw NumberFormatException("Not a decimal number: '$text'")
    // The bound keeps the point index and padding length near the text length.
    if (exponent !in -MAX_EXPONENT..MAX_EXPONENT) {
        throw NumberFormatException("Exponent out of range: '$text'")
    }
    val mantissa = text.substring(0, markerAt)
    val negative = mantissa.startsWith("-")
    val body = mantissa.removePrefix("-").removePrefix("+")
    val dot = body.indexOf('.')
    val digits = body.replace(".", "")
    if (digits.isEmpty() || !digits.all { it in '0'..'9' }) {
        throw NumberFormatException("Not a decimal number: '$text'")
    }
    // Index of the decimal point after shifting, e.g. "1.5e-3" gives 1 + -3 = -2, hence "0.0015";
    // "1.25e2" gives 3, hence "125".
    val point = (if (dot < 0) body.length else dot) + exponent
    val plain = when {
        point <= 0 -> "0.${"0".repeat(-point)}$digits"
        point >= digits.length -> "$digits${"0".repeat(point - digits.length)}"
        else -> "${digits.substring(0, point)}.${digits.substring(point)}"
    }
    // The sign is kept so that parseRate rejects a negative rate instead of reading it as
    // positive.
    return if (negative) "-$plain" else plain
}
