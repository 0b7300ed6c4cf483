package app.moneta.feature.operations.entry.debt

import app.moneta.core.model.account.Account
import app.moneta.core.model.category.Category
import app.moneta.core.model.operation.Operation
import app.moneta.core.model.payee.Payee

/** The lists the debt entry works with. */
data class DebtEntryData(
    val accounts: List<Account>,
    val operations: List<Operation>,
    val categories: List<Category>,
    val payees: List<Payee>,
)
