package app.moneta.core.model.money

import com.ionspin.kotlin.bignum.integer.BigInteger
import kotlin.math.max

/**
 * Converts [amount] into [target] using a fixed-point [rate] (see [FixedDecimal]).
 * [rate] divided by 10^10 is the number of [target] units per one `amount.currency` unit.
 * The result is rounded half away from zero to [target]'s minor units.
 */
public object CurrencyConverter {
    public fun convert(amount: Money, rate: Long, target: CurrencyCode): Money {
        val fromMinorUnits = CurrencyMinorUnits.of(amount.currency)
        val toMinorUnits = CurrencyMinorUnits.of(target)
        // At most one digit-difference factor exceeds 1. With 1250 at two minor digits, a rate of
        // 46000000000 and zero target digits, this is 57500000000000 / 10^12 = 57.5, which rounds
        // to 58.
        val numerator = BigInteger.fromLong(amount.amountMinor) *
                BigInteger.fromLong(rate) *
                pow10(max(0, toMinorUnits - fromMinorUnits))
        val denominator = pow10(FixedDecimal.SCALE) * pow10(max(0, fromMinorUnits - toMinorUnits))
        return Money(
            amountMinor = divideRoundHalfAwayFromZero(numerator, denominator).toLongExact(),
            currency = target,
        )
    }
}
