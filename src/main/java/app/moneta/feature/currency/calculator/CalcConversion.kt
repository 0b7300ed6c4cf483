/*
 * Formats exact calculator values and currency rates for display. Values are rounded to integers
 * scaled by 10^decimals, then split into a thousands-grouped integer part and a comma fraction,
 * with U+2212 as the minus sign and a non-breaking space before the currency symbol.
 * fieldValueText and expressionText read a CalcExpression together with its CalcResult, while
 * convert, formatRowAmount and crossRateText handle amounts and rate pairs.
 */
package app.moneta.feature.currency.calculator

import app.moneta.core.designsystem.format.currencySymbol
import app.moneta.core.designsystem.format.groupThousands
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.CurrencyMinorUnits
import app.moneta.core.rates.RatesCalendar

import com.ionspin.kotlin.bignum.integer.BigInteger

private const val MINUS = '\u2212'
private const val NBSP = '\u00A0'
private const val DIVISION_BY_ZERO = "на ноль не делится"
/**
 * Maximum length of the expression line; anything longer keeps only its last 27 characters behind
 * an ellipsis, so the part being typed stays visible.
 */
private const val EXPRESSION_LIMIT = 28

/** value·(src/dst), округлённое до decimals знаков после запятой. */
fun convert(value: Rational, srcRate: Long, dstRate: Long, decimals: Int): BigInteger =
    (value * Rational.of(BigInteger.fromLong(srcRate), BigInteger.fromLong(dstRate)))
        .roundTo(decimals)

/** Число знаков строки: 2, а у AMD и валют без дробной части — 0. */
fun rowDecimals(currency: CurrencyCode): Int =
    if (currency == RatesCalendar.AMD || CurrencyMinorUnits.of(currency) == 0) 0 else 2

fun formatRowAmount(scaled: BigInteger, decimals: Int, currency: CurrencyCode): String = buildString {
    // Padding to decimals + 1 digits guarantees at least one integer digit: scaled 5 with 2
    // decimals becomes "005", which shows as 0,05.
    val digits = scaled.abs().toString().padStart(decimals + 1, '0')
    if (scaled.isNegative) append(MINUS)
    append(groupThousands(digits.dropLast(decimals)))
    if (decimals > 0) append(',').append(digits.takeLast(decimals))
    append(NBSP).append(currencySymbol(currency))
}

/** «1 $ = 78,50 ₽»: курс srcRate/dstRate, 4 знака для курса меньше единицы, иначе 2. */
fun crossRateText(src: CurrencyCode, srcRate: Long, dst: CurrencyCode, dstRate: Long): String {
    val rate = Rational.of(BigInteger.fromLong(srcRate), BigInteger.fromLong(dstRate))
    // A rate below one gets 4 decimals so it does not round to 0,00: 100/7850 rounds to 127, pads
    // to "00127" and shows as 0,0127, while 7850/100 shows as 78,50.
    val decimals = if (rate.num < rate.den) 4 else 2
    val scaled = rate.roundTo(decimals)
    val digits = scaled.toString().padStart(decimals + 1, '0')
    val number = groupThousands(digits.dropLast(decimals)) + "," + digits.takeLast(decimals)
    return "1${NBSP}${currencySymbol(src)} = $number${NBSP}${currencySymbol(dst)}"
}

/**
 * Значение поля: при наличии операции — результат, округлённый до копеек (без «,00»);
 * иначе — последний набранный операнд. Деление на ноль — текст ошибки.
 */
fun fieldValueText(expression: CalcExpression, result: CalcResult): String =
    when (result) {
        CalcResult.DivisionByZero -> DIVISION_BY_ZERO
        else ->
            if (expression.hasOperator && result is CalcResult.Value) {
                // The result is rounded to two decimals and an all-zero fraction is dropped, so
                // 12.5 shows as 12,50 and 12 shows as 12.
                val scaled = result.value.roundTo(2)
                val digits = scaled.abs().toString().padStart(3, '0')
                val fraction = digits.takeLast(2)
                buildString {
                    if (scaled.isNegative) append(MINUS)
                    append(groupThousands(digits.dropLast(2)))
                    if (fraction != "00") append(',').append(fraction)
                }
            } else {
                // Without an operator the field echoes the operand being typed, or 0 while that
                // operand is empty.
                expression.operands.last().ifEmpty { "0" }.operandText()
            }
    }

/** Строка выражения над полем; без операций — null. */
fun expressionText(expression: CalcExpression): String? {
    if (!expression.hasOperator) return null
    val text = buildString {
        // Empty operands are skipped, so an unfinished trailing operand yields "12 + 3 × =".
        expression.operands.forEachIndexed { i, operand ->
            if (operand.isNotEmpty()) append(operand.operandText()).append(' ')
            if (i < expression.operators.size) append(expression.operators[i].symbol).append(' ')
        }
        append('=')
    }
    return if (text.length > EXPRESSION_LIMIT) "\u2026" + text.takeLast(EXPRESSION_LIMIT - 1) else text
}

// Операнд с разбивкой целой части на тысячи.
private fun String.operandText(): String {
    // Only the integer part is grouped; the sign and the comma fraction pass through unchanged,
    // e.g. −1234,5 keeps its − and ,5.
    val negative = startsWith(MINUS)
    val body = removePrefix(MINUS.toString())
    val comma = body.indexOf(',')
    val integer = if (comma < 0) body else body.substring(0, comma)
    val fraction = if (comma < 0) "" else body.substring(comma)
    return (if (negative) MINUS.toString() else "") + groupThousands(integer) + fraction
}
