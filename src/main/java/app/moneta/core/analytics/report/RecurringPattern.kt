package app.moneta.core.analytics.report

import app.moneta.core.model.account.AccountId
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.money.Money
import app.moneta.core.model.payee.PayeeId
import app.moneta.core.model.recurring.RecurringOperationId
import app.moneta.core.model.recurring.RecurringOperationInput
import app.moneta.core.model.recurring.RecurringPatternKey

import kotlinx.datetime.LocalDate

/** A matched/detected pattern, enriched with day stats and linked rule. */
data class RecurringPattern(
    val key: RecurringPatternKey,
    val categoryId: CategoryId?,
    val comment: String?,
    val accountId: AccountId,
    val payeeId: PayeeId?,
    val period: RecurrencePeriod,
    val typicalAmount: Money,
    val lastAmount: Money,
    val typicalDay: Int,
    val annualCost: Money?,
    val priceChange: PriceChange?,
    val amountVaries: Boolean,
    val firstDate: LocalDate,
    val lastDate: LocalDate,
    val occurrences: List<RecurringOccurrence>,
    val ruleId: RecurringOperationId?,
    val isRegular: Boolean,
    val prefill: RecurringOperationInput,
    val isActive: Boolean,
)
