package app.moneta.core.model.money

import com.ionspin.kotlin.bignum.integer.BigInteger

/** Parses a signed decimal string into a scaled [BigInteger], rounding the tail half away from zero. */
internal fun parseScaledDecimal(value: String, scale: Int): BigInteger {
    val trimmed = value.trim()
    val isNegative = trimmed.startsWith("-")
    val unsigned = trimmed.removePrefix("-").removePrefix("+")
    val parts = unsigned.split('.')
    if (parts.size > 2) throw NumberFormatException("Not a decimal number: '$value'")
    val whole = parts[0]
    val fraction = parts.getOrElse(1) { "" }
    // Accepts ".5" and "5." but rejects an empty string or a lone ".".
    if (whole.isEmpty() && fraction.isEmpty()) throw NumberFormatException("Not a decimal number: '$value'")
    if (!(whole.all { it in '0'..'9' } && fraction.all { it in '0'..'9' })) {
        throw NumberFormatException("Not a decimal number: '$value'")
    }
    val digits = fraction.take(scale).padEnd(scale, '0')
    // Only the first dropped digit decides rounding: at scale 2, "1.235" gives 124 but "1.2349"
    // gives 123.
    val roundUp = fraction.length > scale && fraction[scale] >= '5'
    val unscaled = BigInteger.parseString(whole.ifEmpty { "0" } + digits, 10)
    val rounded = if (roundUp) unscaled + BigInteger.ONE else unscaled
    // Rounding is applied to the magnitude before the sign, so "-0.005" at scale 2 gives -1, away
    // from zero.
    return if (isNegative) rounded.negate() else rounded
}

/** 10 raised to [exponent] as a [BigInteger]. */
internal fun pow10(exponent: Int): BigInteger = BigInteger.TEN.pow(exponent)

/** Narrows to [Long], failing loudly instead of silently wrapping on overflow. */
internal fun BigInteger.toLongExact(): Long =
    try {
        longValue(exactRequired = true)
    } catch (e: ArithmeticException) {
        throw ArithmeticException("Value does not fit into Long")
    }

/** Divides, rounding the quotient half away from zero. The [denominator] must not be zero. */
internal fun divideRoundHalfAwayFromZero(numerator: BigInteger, denominator: BigInteger): BigInteger {
    val quotient = numerator / denominator
    // Doubling the remainder finds exact halves without fractions. For 7 / 2 the doubled remainder
    // 2 equals the divisor, so the quotient 3 becomes 4.
    val doubleRemainder = (numerator % denominator).abs() * BigInteger.TWO
    return when {
        doubleRemainder < denominator.abs() -> quotient
        // The truncated quotient of a negative ratio moves one further below zero, e.g. -7 / 2
        // gives -4.
        numerator.isNegative != denominator.isNegative -> quotient - BigInteger.ONE
        else -> quotient + BigInteger.ONE
    }
}
