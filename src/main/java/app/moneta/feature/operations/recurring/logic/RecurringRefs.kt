/*
 * Indexes accounts, categories and payees by id once, when the object is built; account names and
 * money amounts fall back to placeholders when an id is missing, rather than failing.
 */
package app.moneta.feature.operations.recurring.logic

import app.moneta.core.model.account.Account
import app.moneta.core.model.account.AccountId
import app.moneta.core.model.category.Category
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.money.Money
import app.moneta.core.model.payee.Payee
import app.moneta.core.model.payee.PayeeId

/**
 * Id → reference-data lookup, so a rule records only ids while the layer owns
 * and shows names.
 */
class RecurringRefs(
    accounts: List<Account>,
    categories: List<Category>,
    payees: List<Payee>,
) {
    /**
     * associateBy keeps the last item for a repeated id, so duplicates in the input lists collapse
     * silently.
     */
    val accounts: Map<AccountId, Account> = accounts.associateBy { it.id }
    val categories: Map<CategoryId, Category> = categories.associateBy { it.id }
    val payees: Map<PayeeId, Payee> = payees.associateBy { it.id }

    fun accountName(id: AccountId): String = accounts[id]?.name ?: UNKNOWN

    /**
     * The minor-unit amount takes the account's currency, or UNKNOWN_CURRENCY when the id is
     * missing.
     */
    fun money(
        id: AccountId,
        amountMinor: Long,
    ): Money = Money(amountMinor, accounts[id]?.currency ?: UNKNOWN_CURRENCY)

    private companion object {
        const val UNKNOWN = "—"
        val UNKNOWN_CURRENCY = app.moneta.core.model.money.CurrencyCode("XXX")
    }
}
