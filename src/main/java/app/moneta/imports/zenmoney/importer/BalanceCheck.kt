package app.moneta.imports.zenmoney.importer

import app.moneta.core.model.repository.AccountRepository
import app.moneta.imports.zenmoney.model.BalanceMismatch
import app.moneta.imports.zenmoney.model.MappedAccount
import kotlinx.coroutines.flow.first

/**
 * Balance-consistency check: compares the locally derived balance of each mapped account
 * (taken from [AccountRepository.observeBalances]) against the expected balance from mapping.
 *
 * Read-only: it only reads the current balances and returns the discrepancies — it never
 * aborts and never mutates data.
 */
internal class BalanceCheck(
    private val accounts: AccountRepository,
    private val resolver: ReferenceResolver,
) {
    /**
     * Compares each mapped account's locally derived balance against its expected balance and
     * returns the discrepancies. Accounts without a live local id or without a derived balance
     * are skipped. An empty list means every checked account's balance equals its expected one.
     */
    suspend fun check(mapped: List<MappedAccount>): List<BalanceMismatch> {
        // first() reads one snapshot of the flow rather than observing updates. If an account id
        // appears twice, associate keeps the later balance.
        val derived = accounts.observeBalances(null).first().associate { it.accountId to it.balance }
        val mismatches = mutableListOf<BalanceMismatch>()
        mapped.forEach { account ->
            val localId = resolver.liveAccountId(account.zenId) ?: return@forEach
            val localBalance = derived[localId] ?: return@forEach
            // Compared with plain equality and no tolerance, so any difference is reported.
            if (localBalance != account.expectedBalance) {
                mismatches.add(
                    BalanceMismatch(
                        accountId = localId,
                        expected = account.expectedBalance,
                        actual = localBalance,
                    ),
                )
            }
        }
        // Mismatches keep the order of the mapped list.
        return mismatches
    }
}
