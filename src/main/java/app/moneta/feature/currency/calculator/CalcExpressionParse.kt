@file:JvmName("CalcExpressionKt")

package app.moneta.feature.currency.calculator

import com.ionspin.kotlin.bignum.integer.BigInteger

private const val SIGN = '\u2212'

// Пределы операнда: целых знаков и знаков после запятой.
internal const val MAX_INT_DIGITS = 12
internal const val MAX_FRACTION_DIGITS = 2

/** Разбор операнда в рациональное; пустое/«−» без цифр — пустой операнд (null). */
internal fun parse(operand: String): Rational? {
    if (operand.isEmpty() || operand == "\u2212") return null
    val negative = operand.startsWith(SIGN)
    val body = operand.removePrefix(SIGN.toString())
    val comma = body.indexOf(',')
    // This counts the digits after the comma: "12,5" gives 1 and "12," gives 0, so −12,5 parses to
    // −125/10.
    val scaleDigits = if (comma < 0) 0 else body.length - comma - 1
    val digits = body.replace(",", "").ifEmpty { "0" }
    val number = BigInteger.parseString(digits, 10)
    return Rational.of(if (negative) -number else number, BigInteger.TEN.pow(scaleDigits))
}
