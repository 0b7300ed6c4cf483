package app.moneta.core.designsystem.mapping

import app.moneta.core.designsystem.component.AmountKind
import app.moneta.core.model.money.Money

/** Разворот плановой операции. */
data class PlannedSheetUi(
    val title: String,
    val icon: String,
    val amount: Money,
    val amountKind: AmountKind,
    val lines: List<PlannedSheetLine>,
    val ruleText: String,
    val hint: String,
)
