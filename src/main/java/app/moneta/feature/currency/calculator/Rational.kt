/*
 * Exact fraction arithmetic on BigInteger. Every operator builds its result through of, which
 * rejects a zero denominator, divides out the gcd and moves any sign onto the numerator. Each
 * value therefore has a single form, so equals and hashCode can compare the two fields directly.
 * roundTo converts the fraction to an integer count of 10^-decimals units.
 */
package app.moneta.feature.currency.calculator

import com.ionspin.kotlin.bignum.integer.BigInteger

/**
 * Неизменяемое рациональное число: нормализованная дробь числитель/знаменатель
 * на [BigInteger].
 */
class Rational private constructor(
    val num: BigInteger,
    val den: BigInteger,
) {

    operator fun plus(other: Rational): Rational =
        of(
            num * other.den + other.num * den,
            den * other.den,
        )

    operator fun minus(other: Rational): Rational =
        of(
            num * other.den - other.num * den,
            den * other.den,
        )

    operator fun times(other: Rational): Rational = of(num * other.num, den * other.den)

    /**
     * Dividing by a zero Rational gives a zero denominator, so of throws IllegalArgumentException.
     */
    operator fun div(other: Rational): Rational = of(num * other.den, den * other.num)

    fun isZero(): Boolean = num.isZero()

    /** Округление дроби до целых единиц [decimals] десятичных знаков, половина — от нуля. */
    fun roundTo(decimals: Int): BigInteger {
        val scaled = num * BigInteger.TEN.pow(decimals)
        val (q, r) = scaled.divrem(den)
        // A remainder of at least half the denominator rounds away from zero: 1/8 to two decimals
        // gives 100 divrem 8 = 12 remainder 4, and 8 is not below 8, so the result is 13 (0.13).
        if (r.abs() * BigInteger.TWO < den) return q
        return if (scaled.isNegative) q - BigInteger.ONE else q + BigInteger.ONE
    }

    override fun equals(other: Any?): Boolean = other is Rational && num == other.num && den == other.den

    override fun hashCode(): Int = num.hashCode() * 31 + den.hashCode()

    override fun toString(): String = "$num/$den"

    companion object {

        fun of(
            num: BigInteger,
            den: BigInteger,
        ): Rational {
            require(!den.isZero()) { "Zero denominator" }
            val g = gcd(num.abs(), den.abs())
            // A negative denominator flips both signs, so of(1, -2) is stored as -1/2.
            val sign = if (den.isNegative) BigInteger.fromInt(-1) else BigInteger.ONE
            return Rational(sign * num / g, sign * den / g)
        }

        fun of(value: Long): Rational = of(BigInteger.fromLong(value), BigInteger.ONE)

        private fun gcd(
            a: BigInteger,
            b: BigInteger,
        ): BigInteger {
            var x = a
            var y = b
            while (!y.isZero()) {
                val remainder = x % y
                x = y
                y = remainder
            }
            return if (x.isZero()) BigInteger.ONE else x
        }
    }
}
