package app.moneta.core.model.money

import com.ionspin.kotlin.bignum.integer.BigInteger

/**
 * Fixed-point decimal number stored multiplied by 10^[SCALE]; e.g. a [scaled] value of
 * 46000000000 means 4.6.
 */
@JvmInline
public value class FixedDecimal(public val scaled: Long) : Comparable<FixedDecimal> {
    override fun compareTo(other: FixedDecimal): Int = scaled.compareTo(other.scaled)

    /** Plain decimal form without trailing fractional zeros, e.g. `-3.5`. */
    public fun toPlainString(): String {
        val negative = scaled < 0
        // Padding to SCALE + 1 digits keeps a whole digit, so a scaled value of 5 prints as
        // 0.0000000005.
        val digits = BigInteger.fromLong(scaled).abs().toString().padStart(SCALE + 1, '0')
        val whole = digits.dropLast(SCALE)
        val frac = digits.takeLast(SCALE).trimEnd('0')
        val body = if (frac.isEmpty()) whole else "$whole.$frac"
        return if (negative) "-$body" else body
    }

    override fun toString(): String = toPlainString()

    public companion object {
        /** Every instance is stored multiplied by 10^SCALE. */
        public const val SCALE: Int = 10

        /** Parses decimal strings such as `"46000"`, `"0.99"`, `"-3.5"`. Rounds excess digits half away from zero. */
        public fun parse(value: String): FixedDecimal = FixedDecimal(parseScaledDecimal(value, SCALE).toLongExact())

        /** Builds the ratio `numerator / denominator`, rounded half away from zero at [SCALE] digits. */
        public fun ofRatio(numerator: Long, denominator: Long): FixedDecimal {
            if (denominator == 0L) throw ArithmeticException("Division by zero")
            // Scaling before dividing keeps ten fractional digits: ofRatio(1, 3) stores
            // 3333333333, i.e. 0.3333333333.
            val scaledNumerator = BigInteger.fromLong(numerator) * pow10(SCALE)
            return FixedDecimal(divideRoundHalfAwayFromZero(scaledNumerator, BigInteger.fromLong(denominator)).toLongExact())
        }
    }
}
