package app.moneta.feature.imports.ui.model

import app.moneta.core.designsystem.component.AmountKind
import app.moneta.core.model.money.Money

/** A row of the rules list. */
data class RuleRow(
    val zenId: String,
    val title: String,
    val subtitle: String,
    val note: String?,
    val amount: Money,
    val amountKind: AmountKind,
    val checked: Boolean,
)
