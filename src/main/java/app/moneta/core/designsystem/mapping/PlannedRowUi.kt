package app.moneta.core.designsystem.mapping

import app.moneta.core.designsystem.component.AmountKind
import app.moneta.core.model.money.Money
import app.moneta.core.model.recurring.OccurrenceKey
import kotlinx.datetime.LocalDate

/** Строка плановой операции. */
data class PlannedRowUi(
    val key: OccurrenceKey,
    val title: String,
    val subtitle: String,
    val icon: String,
    val amount: Money,
    val amountKind: AmountKind,
    val date: LocalDate,
    val badge: String,
    val actionable: Boolean,
)
