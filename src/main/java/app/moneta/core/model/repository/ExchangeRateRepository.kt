/*
 * Stores currency rates keyed by a base and quote currency pair; writes are suspend calls that
 * return or take ids, and reads return flows filtered by that pair and by date.
 */
package app.moneta.core.model.repository

import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.rate.ExchangeRate
import app.moneta.core.model.rate.ExchangeRateId
import app.moneta.core.model.rate.ExchangeRateInput
import kotlinx.coroutines.flow.Flow
import kotlinx.datetime.LocalDate

interface ExchangeRateRepository {
    /**
     * Returns the ExchangeRateId of the written rate, which delete later accepts.
     */
    suspend fun upsert(input: ExchangeRateInput): ExchangeRateId

    /** Batched upsert. */
    suspend fun upsertAll(inputs: List<ExchangeRateInput>): List<ExchangeRateId>

    suspend fun delete(id: ExchangeRateId)

    /** Rates within [from]..[to]. */
    fun observeRates(base: CurrencyCode, quote: CurrencyCode, from: LocalDate, to: LocalDate): Flow<List<ExchangeRate>>

    /** The most recent rate on or before [date]. */
    fun observeRateOnOrBefore(base: CurrencyCode, quote: CurrencyCode, date: LocalDate): Flow<ExchangeRate?>
}
