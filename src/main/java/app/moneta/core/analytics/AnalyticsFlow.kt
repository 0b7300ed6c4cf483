package app.moneta.core.analytics

import app.moneta.core.model.account.AccountId
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.money.Money
import app.moneta.core.model.operation.OperationId
import app.moneta.core.model.operation.OperationKind
import app.moneta.core.model.payee.PayeeId
import app.moneta.core.model.recurring.RecurringOperationId
import app.moneta.core.model.tag.TagId

import kotlinx.datetime.LocalDate

/**
 * One flow ready for analytics.
 */
data class AnalyticsFlow(
    val operationId: OperationId,
    val date: LocalDate,
    val kind: OperationKind,
    val type: FlowType,
    val categoryId: CategoryId,
    val topCategoryId: CategoryId,
    val accountId: AccountId,
    val counterAccountId: AccountId?,
    val payeeId: PayeeId?,
    val tagIds: Set<TagId>,
    val comment: String?,
    val recurringOperationId: RecurringOperationId?,
    val original: Money,
    val amount: Money,
    val isSavingsTransfer: Boolean,
    val recurring: RecurringMark?,
)
