package app.moneta.feature.operations.recurring.logic

import app.moneta.core.designsystem.component.AmountKind
import app.moneta.core.designsystem.component.OperationAvatar
import app.moneta.core.model.money.Money
import app.moneta.core.model.recurring.RecurringOperationId

/** One row of the recurring-rule list. */
data class RecurringRowUi(
    val id: RecurringOperationId,
    val title: String,
    val subtitle: String,
    val avatar: OperationAvatar,
    val amount: Money,
    val amountKind: AmountKind,
    /** Text of the row's next-occurrence line. */
    val next: String,
)
