package app.moneta.core.rates.internal

import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.CurrencyMinorUnits
import app.moneta.core.model.money.FixedDecimal
import app.moneta.core.model.money.Money
import app.moneta.core.model.rate.BankRate
import app.moneta.core.rates.PrefillDirection

import com.ionspin.kotlin.bignum.integer.BigInteger

/** The bank rate side for a direction: sell for expenses, buy otherwise. */
private fun BankRate.side(direction: PrefillDirection): FixedDecimal =
    if (direction == PrefillDirection.EXPENSE) sell else buy

/**
 * Pure `amount_minor × num / den`, rounded
 * half-away-from-zero to the target's minor units,
 * exact through BigInteger math.
 */
private fun convert(amount: Money, target: CurrencyCode, numerator: List<Long>, denominator: List<Long>): Money {
    var num = BigInteger.fromLong(amount.amountMinor)
    for (factor in numerator) num = num * BigInteger.fromLong(factor)
    // Both minor-unit scales go into one division, so rounding happens only once.
    num *= BigInteger.TEN.pow(CurrencyMinorUnits.of(target))
    var den = BigInteger.TEN.pow(CurrencyMinorUnits.of(amount.currency))
    for (factor in denominator) den *= BigInteger.fromLong(factor)
    var (quotient, remainder) = num.divrem(den)
    // The remainder takes num's sign, so its magnitude is compared. Example: 1050 minor units with
    // two decimals times 3/2 into a zero-decimal target gives 3150 / 200 = 15 r150. Since 300 >=
    // 200, it rounds to 16, and -3150 rounds to -16.
    if (remainder.abs() * BigInteger.TWO >= den) {
        quotient = if (num.isNegative) quotient - BigInteger.ONE else quotient + BigInteger.ONE
    }
    return Money(quotient.longValue(true), target)
}
