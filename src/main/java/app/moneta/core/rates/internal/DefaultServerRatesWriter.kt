/*
 * Persists server-supplied rates: official rates go to the rate store tagged CBA or MARKET, and
 * bank rates are merged, per date and bank, with the stored snapshot before saving.
 */
package app.moneta.core.rates.internal

import app.moneta.core.model.rate.BankRate
import app.moneta.core.model.repository.BankRateRepository
import app.moneta.core.model.rate.RateSource
import app.moneta.core.rates.ServerOfficialRate
import app.moneta.core.rates.ServerRatesWriter

internal class DefaultServerRatesWriter(
    private val store: RateStore,
    private val bankRates: BankRateRepository,
) : ServerRatesWriter {

    override suspend fun writeOfficial(rates: List<ServerOfficialRate>) {
        // CBA rates are written first, MARKET rates last.
        rates.sortedBy { it.market }.forEach { rate ->
            val source = if (rate.market) RateSource.MARKET else RateSource.CBA
            store.writeServer(rate.date, rate.currency, rate.perUnit, source)
        }
    }

    override suspend fun writeBank(rates: List<BankRate>) {
        // associateBy keeps the last entry per key, and incoming entries follow existing ones in
        // the concatenation, so the incoming one of a same-key pair survives.
        rates.groupBy { it.date }.forEach { (date, byDate) ->
            // Incoming rates replace stored ones with the same type and currency.
            val merged = byDate.groupBy { it.bank }.flatMap { (bank, incoming) ->
                val existing = bankRates.snapshot(bank, date).orEmpty()
                (existing + incoming).associateBy { it.type to it.currency }.values
            }
            // Saves one snapshot per date, holding every bank's merged rates for that date.
            bankRates.saveSnapshot(date, merged)
        }
    }
}
