/*
 * Formats an amount for axis ticks: plain below a thousand, then thousands with one decimal, whole
 * thousands, and millions with one decimal, behind a minus sign for negatives.
 */
package app.moneta.core.designsystem.chart

import kotlin.math.abs

private const val THOUSAND = 1_000L
private const val MILLION = 1_000_000L

/**
 * Short amount for axis ticks: 900 / 1,2к / 12к / 1,2 млн.
 */
fun compactAmountLabel(value: Long): String {
    val sign = if (value < 0) "\u2212" else ""
    val v = abs(value)
    val tenths = roundDiv(v, THOUSAND / 10)
    return sign + when {
        v < THOUSAND -> "$v"
        // Tenths are rounded first, so 1234 gives 12, shown as "1,2к", and 9950 already rounds to
        // 100 and falls through to "10к".
        tenths < 100 -> "${decimal(tenths)}\u043A"
        // 999_500 rounds to 1000 thousands, so it falls to the last branch as "1 млн".
        roundDiv(v, THOUSAND) < THOUSAND -> "${roundDiv(v, THOUSAND)}\u043A"
        else -> "${decimal(roundDiv(v, MILLION / 10))}\u00A0\u043C\u043B\u043D"
    }
}

private fun roundDiv(
    value: Long,
    divisor: Long,
): Long = (value + divisor / 2) / divisor

/** Tenths as "1,2"; a zero fraction is dropped. */
private fun decimal(tenths: Long): String {
    val whole = tenths / 10
    val frac = tenths % 10
    return if (frac == 0L) "$whole" else "$whole,$frac"
}
