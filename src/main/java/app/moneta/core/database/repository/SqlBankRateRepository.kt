package app.moneta.core.database.repository

import app.moneta.core.database.BankRateQueries
import app.moneta.core.database.Bank_rate
import app.moneta.core.database.MonetaDatabase
import app.moneta.core.database.internal.toDbDate
import app.moneta.core.database.internal.toLocalDate
import app.moneta.core.model.common.DomainException
import app.moneta.core.model.rate.Bank
import app.moneta.core.model.rate.BankRate
import app.moneta.core.model.repository.BankRateRepository
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.datetime.LocalDate

/**
 * SQL-based implementation of [BankRateRepository].
 */
internal class SqlBankRateRepository(
    private val database: MonetaDatabase,
    private val dispatcher: CoroutineDispatcher,
) : BankRateRepository {
    private val queries: BankRateQueries get() = database.bankRateQueries

    /**
     * Validation throws InvalidInput on the first bad rate, before the dispatcher switch or any
     * write.
     */
    override suspend fun saveSnapshot(date: LocalDate, rates: List<BankRate>) {
        for (rate in rates) {
            if (rate.date != date) {
                // Every rate must carry the snapshot date, so the inserted rows can all use the
                // date parameter.
                throw DomainException.InvalidInput("Snapshot of $date has a rate of ${rate.date}")
            }
            // At least one side is required; a rate with both sides null is rejected.
            if (rate.buy == null && rate.sell == null) {
                throw DomainException.InvalidInput("Bank rate without buy and sell")
            }
            // A missing side counts as positive; only present values are checked.
            if ((rate.buy?.scaled ?: 1L) <= 0L || (rate.sell?.scaled ?: 1L) <= 0L) {
                throw DomainException.InvalidInput("Bank rate must be positive")
            }
        }
        withContext(dispatcher) {
            // The deletes and inserts share one transaction, so an exception during an insert also
            // rolls back the deletes.
            database.transaction {
                // Only the banks present in this snapshot are replaced for the date.
                rates.map { it.bank }.distinct().forEach { bank ->
                    queries.deleteSnapshot(date.toDbDate(), bank.name)
                }
                rates.forEach { rate ->
                    queries.insert(
                        Bank_rate(
                            date = date.toDbDate(),
                            bank = rate.bank.name,
                            type = rate.type.name,
                            currency = rate.currency.value,
                            buy = rate.buy?.scaled,
                            sell = rate.sell?.scaled,
                            fetched_at = rate.fetchedAt.toEpochMilliseconds(),
                        ),
                    )
                }
            }
        }
    }

    /**
     * Returns an empty list when the bank has no rows for that date.
     */
    override suspend fun snapshot(bank: Bank, date: LocalDate): List<BankRate> = withContext(dispatcher) {
        queries.selectSnapshot(date.toDbDate(), bank.name).executeAsList().map(Bank_rate::toDomain)
    }

    /**
     * MAX over no matching rows gives null, so a bank with no snapshot in the range yields null.
     */
    override suspend fun latestSnapshotDate(bank: Bank, from: LocalDate, to: LocalDate): LocalDate? = withContext(dispatcher) {
        queries.latestDate(bank.name, from.toDbDate(), to.toDbDate()).executeAsOne().MAX?.toLocalDate()
    }
}
