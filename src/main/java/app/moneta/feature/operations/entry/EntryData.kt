package app.moneta.feature.operations.entry

import app.moneta.core.model.account.Account
import app.moneta.core.model.account.AccountId
import app.moneta.core.model.category.Category
import app.moneta.core.model.money.Money
import app.moneta.core.model.operation.Operation
import app.moneta.core.model.payee.Payee
import app.moneta.core.model.tag.Tag

/**
 * Data loaded for the entry editor: accounts, operations, categories, payees, tags and
 * per-account balances.
 */
internal data class EntryData(
    val accounts: List<Account>,
    val operations: List<Operation>,
    val categories: List<Category>,
    val payees: List<Payee>,
    val tags: List<Tag>,
    /** Balance of each account, keyed by its id. */
    val balances: Map<AccountId, Money>,
)
