package app.moneta.feature.operations.feed

import app.moneta.core.designsystem.component.AmountKind
import app.moneta.core.model.money.Money
import app.moneta.core.model.operation.OperationId
import kotlinx.datetime.LocalDate

/**
 * A planned occurrence shown in the operations feed.
 */
data class PlannedOperation(
    val id: String,
    val date: LocalDate,
    val title: String,
    val subtitle: String,
    val icon: String,
    val badge: String,
    val amount: Money,
    val amountKind: AmountKind,
    /** The id of the operation this occurrence belongs to. */
    val operationId: OperationId,
)
