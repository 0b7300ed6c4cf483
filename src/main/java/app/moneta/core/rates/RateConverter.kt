package app.moneta.core.rates

import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.Money
import kotlinx.datetime.LocalDate

/** Converts money between currencies using the stored rates. */
interface RateConverter {

    /**
     * Convert [amount] to [target] at the rate in force on [date]. A currency without a
     * rate yields [Conversion.MissingRate].
     */
    suspend fun convert(amount: Money, target: CurrencyCode, date: LocalDate): Conversion

    /** The table behind [convert], loaded for [currencies] and history up to [until]. */
    suspend fun table(currencies: Set<CurrencyCode>, until: LocalDate): RateTable
}
