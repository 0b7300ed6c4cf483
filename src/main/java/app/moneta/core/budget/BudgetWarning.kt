package app.moneta.core.budget

import app.moneta.core.model.account.AccountId
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.operation.OperationId
import app.moneta.core.model.recurring.RecurringOperationId
import kotlinx.datetime.LocalDate
import kotlinx.datetime.YearMonth

/**
 * Warnings about a missing exchange rate from some currency to the main
 * currency.
 */
sealed interface BudgetWarning {
    /** Currency of the missing rate. */
    val currency: CurrencyCode

    /** No rate was found for an operation's currency on [date]. */
    data class MissingRateForOperation(
        val operationId: OperationId,
        val date: LocalDate,
        override val currency: CurrencyCode,
    ) : BudgetWarning

    /** No rate was found for an account's currency on [date]. */
    data class MissingRateForBalance(
        val accountId: AccountId,
        val date: LocalDate,
        override val currency: CurrencyCode,
    ) : BudgetWarning

    /** No rate was found for a category allocation's currency in [month]. */
    data class MissingRateForAllocation(
        val categoryId: CategoryId,
        val month: YearMonth,
        override val currency: CurrencyCode,
    ) : BudgetWarning

    /** No rate was found for a recurring operation's currency on [date]. */
    data class MissingRateForExpected(
        val recurringOperationId: RecurringOperationId,
        val date: LocalDate,
        override val currency: CurrencyCode,
    ) : BudgetWarning
}
