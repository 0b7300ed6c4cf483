/*
 * Pulls rates through the sync engine and stores them with the writer, converting protocol records
 * into core model types. pull hands an anonymous sink to engine.syncRates, and each response the
 * engine passes to accept goes to writeRates. writeRates writes official rates first, then bank
 * quotes.
 */
package app.moneta.sync.client

import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.FixedDecimal
import app.moneta.core.model.rate.Bank
import app.moneta.core.model.rate.BankRate
import app.moneta.core.model.rate.BankRateType
import app.moneta.core.rates.ServerOfficialRate
import app.moneta.core.rates.ServerRates
import app.moneta.core.rates.ServerRatesWriter
import app.moneta.sync.client.engine.ServerRatesSink
import app.moneta.sync.client.engine.SyncEngine
import app.moneta.sync.protocol.api.RatesResponse
import app.moneta.sync.protocol.api.OfficialRateSource
import kotlin.time.Instant
import kotlinx.datetime.LocalDate

/**
 * Adapts the sync client to the pull contract:
 *   official -> ServerRatesWriter.writeOfficial   (official rates)
 *   bank     -> ServerRatesWriter.writeBank       (bank quotes)
 */
class ServerRatesAdapter(
    private val engine: SyncEngine,
    private val writer: ServerRatesWriter,
) : ServerRates {

    /**
     * The Boolean is exactly what syncRates returns; rates are written only if the engine calls
     * accept on the sink.
     */
    override suspend fun pull(): Boolean = engine.syncRates(object : ServerRatesSink {
        override suspend fun accept(response: RatesResponse) {
            writeRates(response)
        }
    })

    private suspend fun writeRates(response: RatesResponse) {
        // Rates from an unrecognised source are skipped.
        val official = response.official
            .filter { it.source != OfficialRateSource.UNKNOWN }
            .map {
                ServerOfficialRate(
                    date = LocalDate.parse(it.date),
                    currency = CurrencyCode(it.currency),
                    perUnit = FixedDecimal(it.rate),
                    market = it.source == OfficialRateSource.MARKET,
                )
            }
        // Official rates are stored before bank rates are converted, so an exception while parsing
        // a bank entry comes after writeOfficial has already run.
        writer.writeOfficial(official)

        // A bank entry is dropped when its bank or type string matches no enum entry name exactly,
        // since the comparison is case-sensitive.
        val bank = response.bank.mapNotNull { r ->
            val bank = Bank.entries.firstOrNull { it.name == r.bank } ?: return@mapNotNull null
            val type = BankRateType.entries.firstOrNull { it.name == r.type } ?: return@mapNotNull null
            // A quote needs at least one side; buy-only or sell-only quotes are kept with the
            // missing side null.
            if (r.buy == null && r.sell == null) return@mapNotNull null
            BankRate(
                date = LocalDate.parse(r.date),
                bank = bank,
                type = type,
                currency = CurrencyCode(r.currency),
                buy = r.buy?.let(::FixedDecimal),
                sell = r.sell?.let(::FixedDecimal),
                fetchedAt = Instant.fromEpochMilliseconds(r.fetchedAt),
            )
        }
        // Receives the filtered list, which may be empty.
        writer.writeBank(bank)
    }
}
