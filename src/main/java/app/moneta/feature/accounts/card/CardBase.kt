package app.moneta.feature.accounts.card

import app.moneta.core.model.account.Account
import app.moneta.core.model.account.AccountId
import app.moneta.core.model.category.Category
import app.moneta.core.model.money.Money
import app.moneta.core.model.operation.Operation
import kotlinx.datetime.LocalDate

/** Слепок счетов/операций (сырой, не сгруппированный). */
internal data class CardBase(
    val day: LocalDate,
    val account: Account?,
    val accounts: List<Account>,
    val balances: Map<AccountId, Money>,
    val operations: List<Operation>,
    val categories: List<Category>,
)
