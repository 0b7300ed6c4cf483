package app.moneta.feature.operations.entry.logic

import app.moneta.core.designsystem.format.AmountSign
import app.moneta.core.designsystem.format.currencySymbol
import app.moneta.core.designsystem.format.formatAmount
import app.moneta.core.designsystem.format.formatRate
import app.moneta.core.model.money.CurrencyMinorUnits
import app.moneta.core.model.money.FixedDecimal
import app.moneta.core.model.money.Money
import kotlin.math.abs

/**
 * Non-breaking spaces keep each number on the same line as its currency symbol.
 */
private const val NBSP = '\u00A0'

/**
 * The cross-account transfer rate hint, derived from the two typed sides — `1 <fromSymbol> = rate
 * <toSymbol>` — so the rate is never another input.
 *
 * Pure and side-effect free: it produces plain display strings and leaves the caller to render them.
 */
internal object TransferRate {
    const val SUFFIX = " · курс из ваших сумм"

    /**
     * The rate between [from] and [to] as display text, or null until both sides carry a magnitude
     * and the currencies differ. The larger counter-amount is divided by the smaller, so the side
     * worth less per unit is shown as the "1".
     */
    fun text(from: Money, to: Money): String? {
        val (r, one) = rateOf(from, to) ?: return null
        val asCode = if (one) from.currency else to.currency
        val perCode = if (one) to.currency else from.currency
        return "1$NBSP${currencySymbol(asCode)} = ${formatRate(r)}$NBSP${currencySymbol(perCode)}"
    }

    /**
     * The bare rate number (no "1 <x> =" wrapper) for callers that lay out the currency symbols
     * themselves. Null under the same conditions as [text].
     */
    fun number(from: Money, to: Money): String? {
        val (r, _) = rateOf(from, to) ?: return null
        return formatRate(r)
    }

    /**
     * The value-day hint: the amount [dayConverted] would come to, and how far it sits from [to]
     * (omitted when they match or [to] is absent). Null when there is no value-day equivalent.
     */
    fun dayHint(to: Money?, dayConverted: Money?): String? {
        if (dayConverted == null) return null
        val diff = to
            ?.amountMinor
            ?.let { abs(it - dayConverted.amountMinor) }
            ?.takeIf { it != 0L }
        val line = "По курсу дня вышло бы ${formatAmount(dayConverted, AmountSign.None)}"
        return diff
            ?.let { "$line — разница ${formatAmount(Money(it, dayConverted.currency), AmountSign.None)}" }
            ?: line
    }

    /**
     * The rate with the larger scaled amount as numerator, paired with whether [from] is the "1"
     * side. Null for same-currency, non-positive amounts, or when scaling would overflow.
     */
    private fun rateOf(from: Money, to: Money): Pair<FixedDecimal, Boolean>? {
        if (from.currency == to.currency) return null
        // Zero is rejected here so neither scaled amount can become a zero denominator in ofRatio.
        if (from.amountMinor <= 0L || to.amountMinor <= 0L) return null
        // Each amount is scaled by the other side's minor-unit power, which cancels the minor
        // units: from 10000 at 2 digits (100.00) and to 9000 at 0 digits give 9000·100 = 900000
        // over 10000·1 = 10000, a rate of 90.
        val toScaled = multiplyOrNull(to.amountMinor, pow10(CurrencyMinorUnits.of(from.currency))) ?: return null
        val fromScaled = multiplyOrNull(from.amountMinor, pow10(CurrencyMinorUnits.of(to.currency))) ?: return null
        // When the scaled amounts are equal, from is the "1" side.
        val one = toScaled >= fromScaled
        val rate = if (one) FixedDecimal.ofRatio(toScaled, fromScaled) else FixedDecimal.ofRatio(fromScaled, toScaled)
        return rate to one
    }

    private fun multiplyOrNull(a: Long, b: Long): Long? {
        // Both factors are positive here, since the amounts are checked above and pow10 is at
        // least 1, so this single bound catches overflow without dividing by zero.
        if (a > Long.MAX_VALUE / b) return null
        return a * b
    }

    private fun pow10(power: Int): Long {
        var result = 1L
        for (i in 0 until power) {
            result *= 10L
        }
        return result
    }
}
