/*
 * Converts ZenMoney amount literals into minor-unit amounts for a currency. normalizeZenDecimal
 * rewrites scientific notation as a plain decimal string, which toMinorOrNull passes to
 * Money.ofDecimal, also flagging nonzero digits past the currency's minor units; parse or
 * arithmetic failures yield null.
 */
package app.moneta.imports.zenmoney.mapper

import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.CurrencyMinorUnits
import app.moneta.core.model.money.Money
import app.moneta.imports.zenmoney.dto.ZenAmount

private const val MAX_EXPONENT = 40

internal fun ZenAmount?.toMinorOrNull(currency: CurrencyCode): ConvertedAmount? {
	// A missing amount counts as zero with no extra fraction.
	if (this == null) return ConvertedAmount(0L, false)
	return try {
		val normalized = normalizeZenDecimal()
		// For "1.235" with two minor units, "5" remains after the drop, so hasFraction is true.
		val hasFraction = normalized.substringAfter('.', "").drop(CurrencyMinorUnits.of(currency)).any { it != '0' }
		ConvertedAmount(Money.ofDecimal(normalized, currency).amountMinor, hasFraction)
	} catch (_: NumberFormatException) {
		null
	} catch (_: ArithmeticException) {
		null
	}
}

fun ZenAmount.normalizeZenDecimal(): String {
	val text = literal.trim()
	val e = text.indexOfFirst { it == 'e' || it == 'E' }
	if (e < 0) return text

	val exponent = text.substring(e + 1).removePrefix("+").toIntOrNull()
		?: throw NumberFormatException("Not a decimal number")
	// The bound keeps the zero padding built below at a bounded length.
	if (exponent > MAX_EXPONENT || exponent < -MAX_EXPONENT) throw NumberFormatException("Exponent is too large")

	val mantissa = text.substring(0, e)
	val negative = mantissa.startsWith("-")
	val unsigned = mantissa.removePrefix("-").removePrefix("+")
	val parts = unsigned.split('.')
	if (parts.size > 2) throw NumberFormatException("Not a decimal number")

	val integer = parts[0]
	val fraction = parts.getOrElse(1) { "" }
	if ((integer + fraction).isEmpty() || !(integer + fraction).all { it in '0'..'9' }) {
		throw NumberFormatException("Not a decimal number")
	}

	val digits = integer + fraction
	// For "1.25e3", digits "125" and point 4 give "1250"; for "1.25e-2", point -1 gives "0.0125".
	val point = integer.length + exponent
	val plainUnsigned = when {
		point <= 0 -> "0." + "0".repeat(-point) + digits
		point >= digits.length -> digits + "0".repeat(point - digits.length)
		else -> digits.substring(0, point) + "." + digits.substring(point)
	}
	return if (negative) "-$plainUnsigned" else plainUnsigned
}
