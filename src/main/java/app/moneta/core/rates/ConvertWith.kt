@file:JvmName("RateConverterKt")

package app.moneta.core.rates

import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.CurrencyMinorUnits
import app.moneta.core.model.money.FixedDecimal
import app.moneta.core.model.money.Money
import app.moneta.core.model.rate.ExchangeRate
import com.ionspin.kotlin.bignum.integer.BigInteger
import kotlinx.datetime.LocalDate

/**
 * Stands in as the rate of the anchor currency, which has no stored rate.
 */
private val ONE = FixedDecimal.parse("1")

/**
 * The conversion formula on any rate source: `minor × fromRate × 10^to / (toRate × 10^from)`,
 * performed over integers exactly once and rounded half away from zero. The minor-unit
 * exponents reconcile the currencies' differing fraction digits. Each side's rate falls
 * back to ONE when its currency is AMD, which needs no rate.
 *
 * [rateOf] is asked only for non-AMD currencies; a null answer yields [Conversion.MissingRate].
 */
internal fun convertWith(
    amount: Money,
    target: CurrencyCode,
    date: LocalDate,
    rateOf: (CurrencyCode) -> ExchangeRate?,
): Conversion {
    // The same currency returns the amount untouched, and no rate is looked up, even for a
    // currency with no stored rates.
    if (amount.currency == target) return Conversion.Converted(amount, rates = emptyList())
    // The elvis belongs to the else branch, so AMD keeps a null rate instead of returning
    // MissingRate.
    val fromRate = if (amount.currency == RatesCalendar.AMD) null else rateOf(amount.currency)
        ?: return Conversion.MissingRate(amount.currency, date)
    val toRate = if (target == RatesCalendar.AMD) null else rateOf(target)
        ?: return Conversion.MissingRate(target, date)
    // A null rate here can only mean AMD.
    val fromFactor = fromRate?.rate ?: ONE
    val toFactor = toRate?.rate ?: ONE
    // Everything is multiplied before the single division, so nothing is lost before rounding. For
    // example, 150 minor units at a rate 400 times the target's, from 2 fraction digits to 0,
    // gives 150×400×1 / 100 = 600.
    val numerator = BigInteger.fromLong(amount.amountMinor) *
        BigInteger.fromLong(fromFactor.scaled) *
        BigInteger.TEN.pow(CurrencyMinorUnits.of(target))
    val denominator = BigInteger.fromLong(toFactor.scaled) *
        BigInteger.TEN.pow(CurrencyMinorUnits.of(amount.currency))
    val convertedMinor = roundHalfAwayFromZero(numerator, denominator)
    // Only real rates are listed as used, so AMD contributes none.
    return Conversion.Converted(Money(convertedMinor, target), listOfNotNull(fromRate, toRate))
}

/** Nearest integer, ties away from zero: truncate, then step the quotient outward when the remainder is at least half. */
private fun roundHalfAwayFromZero(numerator: BigInteger, denominator: BigInteger): Long {
    // divrem truncates toward zero, so the remainder takes the numerator's sign; hence abs()
    // below. For example, 7/2 is 3 remainder 1, rounded to 4; −7/2 is −3 remainder −1, rounded to
    // −4.
    val (quotient, remainder) = numerator.divrem(denominator)
    // Doubling the remainder reaches the denominator exactly when the remainder is at least half.
    val rounded = if (remainder.abs() * BigInteger.TWO < denominator) quotient
    else if (numerator.isNegative) quotient - BigInteger.ONE else quotient + BigInteger.ONE
    // A result outside the Long range fails instead of wrapping.
    return try {
        rounded.longValue(exactRequired = true)
    } catch (e: ArithmeticException) {
        throw ArithmeticException("Converted amount does not fit into Long")
    }
}
