package app.moneta.core.database.repository

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.coroutines.mapToOneOrNull
import app.moneta.core.database.AccountQueries
import app.moneta.core.database.MonetaDatabase
import app.moneta.core.database.internal.ChangeType
import app.moneta.core.database.internal.EntityType
import app.moneta.core.database.internal.RecordWriter
import app.moneta.core.database.internal.toDb
import app.moneta.core.database.internal.toDbDate
import app.moneta.core.database.internal.toUuid
import app.moneta.core.model.account.Account
import app.moneta.core.model.account.AccountBalance
import app.moneta.core.model.account.AccountId
import app.moneta.core.model.account.AccountInput
import app.moneta.core.model.account.PaymentSystem
import app.moneta.core.model.account.countsInSavingsByDefault
import app.moneta.core.model.common.DomainException
import app.moneta.core.model.common.ExternalRef
import app.moneta.core.model.common.IdGenerator
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.Money
import app.moneta.core.model.rate.Bank
import app.moneta.core.model.repository.AccountRepository
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import kotlinx.datetime.LocalDate

/**
 * [AccountRepository] backed by [MonetaDatabase]: mutations run through [RecordWriter]
 * and record a change-log entry for the affected account.
 */
internal class SqlAccountRepository(
    private val database: MonetaDatabase,
    private val writer: RecordWriter,
    private val idGenerator: IdGenerator,
    private val dispatcher: CoroutineDispatcher,
) : AccountRepository {
    /**
     * Re-reads database.accountQueries on every access instead of caching the query object.
     */
    private val queries: AccountQueries get() = database.accountQueries

    /**
     * The archived filter and the name ordering run in memory on each emitted list, so archived
     * rows are still fetched and then dropped unless includeArchived is true.
     */
    override fun observeAccounts(includeArchived: Boolean): Flow<List<Account>> =
        queries.selectAll().asFlow().mapToList(dispatcher).map { rows ->
            rows.map { it.toDomain() }
                .filter { includeArchived || !it.archived }
                .sortedByName { it.name }
        }

    /**
     * The id is turned into its string key for the query, and the flow emits null while no row
     * matches that key.
     */
    override fun observeAccount(id: AccountId): Flow<Account?> =
        queries.selectById(id.value.toString()).asFlow().mapToOneOrNull(dispatcher).map { it?.toDomain() }

    /**
     * asOf is passed through as null when absent, and each row's sum becomes Money in that row's
     * own currency, so one account may yield several balances.
     */
    override fun observeBalances(asOf: LocalDate?): Flow<List<AccountBalance>> =
        queries.accountBalances(asOf?.toDbDate()) { id, currency, sum ->
            AccountBalance(AccountId(id.toUuid()), Money(sum, CurrencyCode(currency)))
        }.asFlow().mapToList(dispatcher)

    /**
     * The id is generated before the write block, and it is returned only after the block
     * completes, so a failing write propagates its exception and the caller gets no id.
     */
    override suspend fun create(input: AccountInput, externalRef: ExternalRef?): AccountId {
        val id = idGenerator.newId()
        writer.write {
            // Loan terms are optional: without them every loan column receives null through the
            // safe calls, and termsStartDate and capitalizationDb are called on the nullable
            // value.
            val loan = input.loanTerms
            // Arguments are positional and must follow the generated Account constructor's column
            // order; now fills both timestamp columns, and countInSavings starts from the account
            // type's default.
            queries.insert(
                app.moneta.core.database.Account(
                    id.toString(),
                    input.name,
                    input.type.name,
                    input.currency.value,
                    input.inBudget.toDb(),
                    input.archived.toDb(),
                    input.startBalanceMinor,
                    input.startDate.toDbDate(),
                    loan?.interestRatePercent?.scaled,
                    loan.termsStartDate(),
                    loan?.periodCount?.toLong(),
                    loan?.periodUnit?.name,
                    loan.capitalizationDb(),
                    loan?.payoffStep?.toLong(),
                    loan?.payoffUnit?.name,
                    externalRef?.source?.name,
                    externalRef?.id,
                    now,
                    now,
                    null,
                    authorId,
                    null,
                    null,
                    input.type.countsInSavingsByDefault().toDb(),
                ),
            )
            // The change entry is written inside the same write block as the insert.
            logChange(EntityType.ACCOUNT, id.toString(), ChangeType.CREATE)
        }
        return AccountId(id)
    }

    override suspend fun update(id: AccountId, input: AccountInput) {
        val key = id.value.toString()
        writer.write {
            // Loads the stored row so its currency can be compared with the requested one.
            val account = database.requireAccount(key)
            // A currency change is refused only while live references exist: an account in USD
            // with 2 live operations cannot switch to EUR, but with 0 it can, and an unchanged
            // currency skips the count query.
            if (account.currency != input.currency.value && queries.countLiveReferences(key).executeAsOne() > 0) {
                throw DomainException.Conflict("Currency of account $key cannot change: it has live operations")
            }
            val loan = input.loanTerms
            // This update leaves the external reference and countInSavings columns untouched, and
            // the latter changes only through updateCountInSavings.
            queries.update(
                input.name,
                input.type.name,
                input.currency.value,
                input.inBudget.toDb(),
                input.archived.toDb(),
                input.startBalanceMinor,
                input.startDate.toDbDate(),
                loan?.interestRatePercent?.scaled,
                loan.termsStartDate(),
                loan?.periodCount?.toLong(),
                loan?.periodUnit?.name,
                loan.capitalizationDb(),
                loan?.payoffStep?.toLong(),
                loan?.payoffUnit?.name,
                now,
                key,
            )
            logChange(EntityType.ACCOUNT, key, ChangeType.UPDATE)
        }
    }

    override suspend fun updateRateSettings(id: AccountId, rateBank: Bank?, paymentSystem: PaymentSystem?) {
        val key = id.value.toString()
        writer.write {
            // Called only for its effect before the update, and the returned row is not used.
            database.requireAccount(key)
            queries.updateRateSettings(
                rateBank?.name,
                paymentSystem?.name,
                now,
                key,
            )
            logChange(EntityType.ACCOUNT, key, ChangeType.UPDATE)
        }
    }

    /**
     * Changes countInSavings on its own, without touching the other fields written by update.
     */
    override suspend fun updateCountInSavings(id: AccountId, countInSavings: Boolean) {
        val key = id.value.toString()
        writer.write {
            database.requireAccount(key)
            queries.updateCountInSavings(countInSavings.toDb(), now, key)
            logChange(EntityType.ACCOUNT, key, ChangeType.UPDATE)
        }
    }

    override suspend fun delete(id: AccountId) {
        val key = id.value.toString()
        writer.write {
            database.requireAccount(key)
            // Unlike update, deletion is refused whenever any live reference exists, whatever else
            // is requested.
            if (queries.countLiveReferences(key).executeAsOne() > 0) {
                throw DomainException.Conflict("Account $key is referenced by live operations")
            }
            // now is supplied for two timestamp parameters, so both receive the same value.
            queries.softDelete(now, now, key)
            logChange(EntityType.ACCOUNT, key, ChangeType.DELETE)
        }
    }

    /**
     * Runs the one-shot lookup on the injected dispatcher; executeAsOneOrNull yields null for no
     * match and throws if more than one row matches.
     */
    override suspend fun findByExternalRef(ref: ExternalRef): Account? = withContext(dispatcher) {
        queries.selectByExternal(ref.source.name, ref.id).executeAsOneOrNull()?.toDomain()
    }
}
