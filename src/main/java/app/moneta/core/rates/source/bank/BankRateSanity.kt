@file:JvmName("BankRateSanityKt")

package app.moneta.core.rates.source.bank

import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.FixedDecimal
import com.ionspin.kotlin.bignum.integer.BigInteger

/**
 * Checks this rate against the reference rate for its currency, dropping a buy or
 * sell that has no reference or deviates from it by more than five percent.
 * Returns the rate with the surviving values (null if neither survives) and the
 * number of dropped values.
 */
fun FetchedBankRate.checkedAgainst(
    reference: Map<CurrencyCode, FixedDecimal>,
): Pair<FetchedBankRate?, Int> {
    val official = reference[currency]
    // With no reference rate, both quotes are dropped.
    val buy = buy?.takeIf { official != null && isNear(it.scaled, official.scaled) }
    val sell = sell?.takeIf { official != null && isNear(it.scaled, official.scaled) }
    // Counts only quotes that were present and then rejected.
    val dropped =
        (if (this.buy != null && buy == null) 1 else 0) + (if (this.sell != null && sell == null) 1 else 0)
    val survivor = if (buy != null || sell != null) copy(buy = buy, sell = sell) else null
    return survivor to dropped
}

private const val MAX_DEVIATION_PERCENT = 5L

private fun isNear(value: Long, official: Long): Boolean {
    val deviation = (BigInteger.fromLong(value) - BigInteger.fromLong(official)).abs()
    // Cross-multiplied to avoid division; BigInteger keeps the products from overflowing Long.
    // Example: official 1000, value 1050 gives 5000 <= 5000, kept; 1051 is dropped.
    return deviation * BigInteger.fromLong(100) <= BigInteger.fromLong(official) * BigInteger.fromLong(MAX_DEVIATION_PERCENT)
}
