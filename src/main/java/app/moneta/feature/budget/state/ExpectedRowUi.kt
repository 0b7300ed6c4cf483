package app.moneta.feature.budget.state

import app.moneta.core.model.money.Money
import app.moneta.core.model.operation.OperationId
import app.moneta.core.model.recurring.RecurringOperationId
import kotlinx.datetime.LocalDate

/**
 * One row of the expected-income block. [operationId] is the expected Operation's own id when there
 * is one; [recurringId] is the id of the Recurrence that generates this row when present.
 */
data class ExpectedRowUi(
    val operationId: OperationId?,
    val title: String,
    val subtitle: String,
    val icon: String,
    val date: LocalDate,
    val amount: Money,
    val titleIsPhrase: Boolean = true,
    /** The Recurrence that generates this row; null when there is none. */
    val recurringId: RecurringOperationId? = null,
    val overdue: Boolean = false,
)
