package app.moneta.core.analytics.report

import app.moneta.core.model.money.Money
import app.moneta.core.model.operation.OperationId

import kotlinx.datetime.LocalDate

/** Одна операция серии: когда и на какую сумму. */
data class RecurringOccurrence(
    val operationId: OperationId,
    val date: LocalDate,
    val amount: Money,
)
