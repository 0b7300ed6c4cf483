package app.moneta.feature.accounts.card

import app.moneta.core.designsystem.component.AmountKind
import app.moneta.core.designsystem.component.OperationAvatar
import app.moneta.core.model.money.Money
import app.moneta.core.model.operation.OperationId

/** Строка истории по счёту: заголовок, подзаголовок, аватар, сумма и её вид. */
data class AccountOperationRow(
    val id: OperationId,
    val title: String,
    val subtitle: String,
    val avatar: OperationAvatar,
    val amount: Money,
    val amountKind: AmountKind,
)
