package app.moneta.core.designsystem.format

import app.moneta.core.model.money.FixedDecimal

/**
 * Formats a fixed-point rate (ten fractional digits) for display: thousands grouped,
 * comma as the decimal separator, at least two decimals.
 */
fun formatRate(rate: FixedDecimal): String {
    val (intPart, frac) = roundedParts(rate.scaled)
    // A trimmed fraction is padded back to two decimals, so 400 shows as "400,00" and 1.5 as
    // "1,50".
    return "${intPart.groupThousands()},${frac.padEnd(2, '0')}" // frac is "" for whole values
}

/** The same rate rounded half up to exactly [decimals] decimals, thousands grouped. */
fun formatRate(rate: FixedDecimal, decimals: Int): String {
    val scale = POW10[10 - decimals]
    val rounded = (rate.scaled + scale / 2) / scale
    val whole = (rounded / POW10[decimals]).toString().groupThousands()
    return "$whole,${(rounded % POW10[decimals]).toString().padStart(decimals, '0')}"
}

/**
 * Splits a fixed-point rate into a rounded integer part and a fractional part with
 * trailing zeros trimmed. Rates ≥ 100 round to two decimals, rates ≥ 1 to
 * [FRACTION_DIGITS]; smaller rates keep more decimals (up to ten) the fewer digits
 * they have. Ties round up.
 */
internal fun roundedParts(rate: Long): Pair<String, String> {
    // Rates below 1 have at most ten digits, and each digit fewer adds a decimal. So 0.0012345
    // (12345000) keeps 6 and shows 0,001235, while 0.5 keeps the minimum of 4.
    val fracDigits =
        when {
            rate >= POW10[10] * 100 -> 2
            rate >= POW10[10] -> FRACTION_DIGITS
            else -> (FRACTION_DIGITS + 10 - rate.toString().length).coerceIn(FRACTION_DIGITS, 10)
        }
    val scale = POW10[10 - fracDigits]
    // Adding half the step before dividing makes ties round up. For example, 400.125 at scale 10^8
    // becomes 40013, shown as 400,13.
    val rounded = (rate + scale / 2) / scale // rounding to fracDigits decimals
    // The remainder is left-padded so the fraction's leading zeros survive, then trailing zeros
    // are dropped.
    return (rounded / POW10[fracDigits]).toString() to
        (rounded % POW10[fracDigits]).toString().padStart(fracDigits, '0').trimEnd('0')
}

/** Minimum number of decimals kept for rates below 100. */
private const val FRACTION_DIGITS = 4

/** Powers 10^0..10^10 for scaling fixed-point rates. */
private val POW10 = LongArray(11) { i -> (0 until i).fold(1L) { acc, _ -> acc * 10 } }
