package app.moneta.feature.operations.feed

import app.moneta.core.designsystem.component.AmountKind
import app.moneta.core.designsystem.component.OperationAvatar
import app.moneta.core.designsystem.component.TagLabel
import app.moneta.core.model.money.Money
import app.moneta.core.model.operation.OperationId

/** Уже отформатированная строка ленты. */
data class FeedRow(
    val operationId: OperationId,
    val title: String,
    val subtitle: String,
    val subtitleIcon: String?,
    val avatar: OperationAvatar,
    val amount: Money,
    val accountAmount: Money,
    val amountKind: AmountKind,
    val secondary: Money?,
    val secondaryPrefix: String,
    val tags: List<TagLabel>,
)
