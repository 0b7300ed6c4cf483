package app.moneta.core.rates.internal

import app.moneta.core.model.rate.Bank
import app.moneta.core.model.rate.BankRate
import app.moneta.core.model.repository.AccountRepository
import app.moneta.core.model.repository.BankRateRepository
import app.moneta.core.rates.BankRatesRefresher
import app.moneta.core.rates.BankRefreshResult
import app.moneta.core.rates.RatesCalendar
import app.moneta.core.rates.source.OfficialRatesSource
import app.moneta.core.rates.source.RatesSourceException
import app.moneta.core.rates.source.bank.BankRatesSource
import app.moneta.core.rates.source.bank.checkedAgainst
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Refreshes the rates of the banks tracked by accounts, pulling them from the
 * bound [sources] and checking them against the official rates.
 */
class DefaultBankRatesRefresher(
    private val sources: List<BankRatesSource>,
    private val official: OfficialRatesSource,
    private val accounts: AccountRepository,
    private val repository: BankRateRepository,
    private val clock: Clock,
) : BankRatesRefresher {
    private val mutex = Mutex()

    /**
     * The mutex keeps refresh and refreshIfStale from downloading concurrently.
     */
    override suspend fun refresh(): BankRefreshResult = mutex.withLock {
        download(banksInUse())
    }

    override suspend fun refreshIfStale(): BankRefreshResult = mutex.withLock {
        val used = banksInUse()
        val today = RatesCalendar.today(clock)
        // A bank counts as missing when it has no snapshot dated today.
        val missing = used.filterTo(mutableSetOf()) { bank ->
            repository.latestSnapshotDate(bank, from = today, to = today) == null
        }
        // With no tracked banks this falls through to download of an empty set, so the result is
        // NothingToTrack rather than UpToDate.
        if (used.isNotEmpty() && missing.isEmpty()) {
            BankRefreshResult.UpToDate
        } else {
            download(missing)
        }
    }

    /**
     * Only the first emission is used; accounts without a rate bank are ignored and duplicates
     * collapse.
     */
    private suspend fun banksInUse(): Set<Bank> = accounts
        .observeAccounts(false)
        .first()
        .mapNotNull { it.rateBank }
        .toSet()

    /**
     * Downloads the rates for [banks] and stores a snapshot per bank. The
     * requested banks are partitioned by their owning source; each source
     * is fetched only once even when several of its banks are in scope.
     * The result tallies per-bank success / failure.
     */
    private suspend fun download(banks: Set<Bank>): BankRefreshResult {
        if (banks.isEmpty()) return BankRefreshResult.NothingToTrack

        // The refresh fails as a whole when the official reference rates
        // can't be loaded.
        val reference = try {
            official.latest().rates.associate { it.currency to it.perUnit }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            return BankRefreshResult.Failed(cause)
        }

        // Taken once so every snapshot written in this run shares one date and one fetch time.
        val today = RatesCalendar.today(clock)
        val refreshedAt = clock.now()
        val updated = mutableSetOf<Bank>()
        val errors = mutableMapOf<Bank, Throwable>()
        var skipped = 0

        for (source in sources) {
            // Skip sources whose banks have all been satisfied already.
            val pending = (banks - updated).filterTo(mutableSetOf()) { it in source.banks }
            if (pending.isEmpty()) continue

            val snapshots = try {
                source.fetch(pending)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                // A later source that covers the same bank can still save it, and its recorded
                // error is then cleared.
                pending.forEach { errors[it] = cause }
                continue
            }

            // A bank that gets saved loses any error recorded for it earlier
            // in this run.
            snapshots
                .filter { it.bank in pending }
                .groupBy { it.bank }
                .forEach { (bank, fetched) ->
                    val checked = fetched.map { it.checkedAgainst(reference) }
                    skipped += checked.sumOf { (_, skippedPairs) -> skippedPairs }
                    // Pairs that failed the check are dropped here instead of
                    // being written.
                    val rates = checked.mapNotNull { (rate, _) -> rate }
                    // A bank whose every pair failed the check is not saved or marked updated, so
                    // it falls to the default error below.
                    if (rates.isEmpty()) return@forEach
                    repository.saveSnapshot(
                        date = today,
                        rates = rates.map {
                            BankRate(
                                date = today,
                                bank = bank,
                                type = it.type,
                                currency = it.currency,
                                buy = it.buy,
                                sell = it.sell,
                                fetchedAt = refreshedAt,
                            )
                        },
                    )
                    updated += bank
                    errors.remove(bank)
                }
            // Any pending bank that didn't end up in `updated` and has no
            // error yet gets a default one.
            for (bank in pending - updated) {
                // putIfAbsent keeps a fetch error recorded by an earlier source instead of
                // replacing it with the generic one.
                errors.putIfAbsent(bank, RatesSourceException("No usable rates of $bank"))
            }
        }
        val failed = errors.filterKeys { it !in updated }
        return BankRefreshResult.Updated(updated, failed, skipped)
    }
}
