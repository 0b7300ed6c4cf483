package app.moneta.core.model.repository

import app.moneta.core.model.account.Account
import app.moneta.core.model.account.AccountBalance
import app.moneta.core.model.account.AccountId
import app.moneta.core.model.account.AccountInput
import app.moneta.core.model.account.PaymentSystem
import app.moneta.core.model.common.ExternalRef
import app.moneta.core.model.rate.Bank
import kotlinx.coroutines.flow.Flow
import kotlinx.datetime.LocalDate

/**
 * Accounts created with an [ExternalRef] can be found again through findByExternalRef.
 */
interface AccountRepository {
    suspend fun create(input: AccountInput, externalRef: ExternalRef? = null): AccountId

    /** Update editable fields. */
    suspend fun update(id: AccountId, input: AccountInput)

    /**
     * Removes the account by id.
     */
    suspend fun delete(id: AccountId)

    /**
     * The value is nullable, so collectors must handle the case where no account matches [id].
     */
    fun observeAccount(id: AccountId): Flow<Account?>

    /**
     * Archived accounts are included unless [includeArchived] is false.
     */
    fun observeAccounts(includeArchived: Boolean = true): Flow<List<Account>>

    /**
     * Balances are computed as of the given date; a null date counts every operation.
     */
    fun observeBalances(asOf: LocalDate?): Flow<List<AccountBalance>>

    /** Set or clear an account's rate settings. */
    suspend fun updateRateSettings(id: AccountId, rateBank: Bank?, paymentSystem: PaymentSystem?)

    /** Include/exclude an account from the savings total. */
    suspend fun updateCountInSavings(id: AccountId, countInSavings: Boolean)

    /** Stable-identity lookup by external reference. */
    suspend fun findByExternalRef(ref: ExternalRef): Account?
}
