package app.moneta.core.model.money

import com.ionspin.kotlin.bignum.integer.BigInteger

/** Monetary amount of a single currency in signed minor currency units (e.g. cents). */
public data class Money(
    public val amountMinor: Long,
    public val currency: CurrencyCode,
) {
    public val isZero: Boolean get() = amountMinor == 0L

    /** Throws [CurrencyMismatchException] when currencies differ and [ArithmeticException] on overflow. */
    public operator fun plus(other: Money): Money {
        requireSameCurrency(other)
        // Long addition wraps silently, e.g. Long.MAX_VALUE + 1 becomes Long.MIN_VALUE, so the
        // sign test below is what rejects it.
        val result = amountMinor + other.amountMinor
        // Signed overflow: both operands differ in sign from the result.
        if (((amountMinor xor result) and (other.amountMinor xor result)) < 0L) {
            throw ArithmeticException("Money addition overflow")
        }
        return Money(result, currency)
    }

    public operator fun minus(other: Money): Money {
        requireSameCurrency(other)
        // 0 - Long.MIN_VALUE wraps back to Long.MIN_VALUE; the sign test below rejects this.
        val result = amountMinor - other.amountMinor
        // Signed overflow: operands differ in sign and the result's sign differs from the minuend.
        if (((other.amountMinor xor amountMinor) and (amountMinor xor result)) < 0L) {
            throw ArithmeticException("Money subtraction overflow")
        }
        return Money(result, currency)
    }

    /** Throws on overflow, whose [Long.MIN_VALUE] case would otherwise stay negative. */
    public operator fun unaryMinus(): Money {
        if (amountMinor == Long.MIN_VALUE) throw ArithmeticException("Money negation overflow")
        return Money(-amountMinor, currency)
    }

    /** Plain decimal form without thousands separators, e.g. `-12.50`. */
    public fun toDecimalString(): String {
        val minorUnits = CurrencyMinorUnits.of(currency)
        val negative = amountMinor < 0
        // Taking the absolute value as BigInteger covers Long.MIN_VALUE, whose Long negation stays
        // negative.
        val abs = BigInteger.fromLong(amountMinor).abs().toString()
        val body = if (minorUnits == 0) abs else {
            // Padding keeps a zero whole digit: 5 minor units at two digits prints as 0.05, and -5
            // as -0.05.
            val padded = abs.padStart(minorUnits + 1, '0')
            "${padded.dropLast(minorUnits)}.${padded.takeLast(minorUnits)}"
        }
        return if (negative) "-$body" else body
    }

    private fun requireSameCurrency(other: Money) {
        if (other.currency != currency) throw CurrencyMismatchException(currency, other.currency)
    }

    public companion object {
        public fun zero(currency: CurrencyCode): Money = Money(0L, currency)

        /** Parses a decimal string into minor units of [currency], rounding excess digits half away from zero. */
        public fun ofDecimal(value: String, currency: CurrencyCode): Money {
            val minorUnits = CurrencyMinorUnits.of(currency)
            // Extra fraction digits are rounded, e.g. "12.345" at two minor digits gives 1235, and
            // values beyond Long throw ArithmeticException.
            val scaledValue = parseScaledDecimal(value, minorUnits).toLongExact()
            return Money(scaledValue, currency)
        }
    }
}
