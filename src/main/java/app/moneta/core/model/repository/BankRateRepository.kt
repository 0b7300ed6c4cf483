package app.moneta.core.model.repository

import app.moneta.core.model.rate.Bank
import app.moneta.core.model.rate.BankRate
import kotlinx.datetime.LocalDate

/**
 * Whole-snapshot bank rates: a full rate set per (bank, date), kept apart from the
 * [ExchangeRateRepository] pair table.
 */
interface BankRateRepository {
    /** Save the rate set for [date]. */
    suspend fun saveSnapshot(date: LocalDate, rates: List<BankRate>)

    /** The snapshot for exactly (bank, date), or null if none was saved. */
    suspend fun snapshot(bank: Bank, date: LocalDate): List<BankRate>?

    /** The newest snapshot date for [bank] in [from]..[to], or null. */
    suspend fun latestSnapshotDate(
        bank: Bank,
        from: LocalDate,
        to: LocalDate,
    ): LocalDate?
}
