/*
 * Carries one debt operation prepared for a history list: its labels, its avatar, its amount with
 * an income or expense kind, and the balance left after it.
 */
package app.moneta.feature.debts.logic

import app.moneta.core.designsystem.component.AmountKind
import app.moneta.core.designsystem.component.OperationAvatar
import app.moneta.core.model.money.Money
import app.moneta.core.model.operation.OperationId

data class DebtHistoryRowUi(
    val operationId: OperationId,
    val title: String,
    val subtitle: String,
    val avatar: OperationAvatar,
    val amount: Money,
    val amountKind: AmountKind,
    val saldoAfter: Money,
)
