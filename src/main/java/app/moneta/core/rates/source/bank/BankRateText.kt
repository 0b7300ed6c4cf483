@file:JvmName("BankRateTextKt")

package app.moneta.core.rates.source.bank

import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.FixedDecimal

/** Parses a bank's decimal rate text. Blank, malformed and non-positive values
 * give null, meaning that one quote is missing. */
fun String?.bankRateOrNull(): FixedDecimal? {
    val text = this?.trim().orEmpty()
    if (text.isEmpty()) return null
    return try {
        // Zero and negative rates count as missing.
        FixedDecimal.parse(text).takeIf { it.scaled > 0 }
    } catch (_: NumberFormatException) {
        null
    } catch (_: ArithmeticException) {
        null
    }
}

/** The three-letter code (RUR read as RUB), or null if missing or not three letters A-Z. */
fun String?.bankCurrencyOrNull(): CurrencyCode? = this?.trim()?.uppercase()
    ?.takeIf { it.length == 3 && it.all { c -> c in 'A'..'Z' } }
    ?.let { CurrencyCode(if (it == "RUR") "RUB" else it) }
