/*
 * Describes one operation in a debt's history as an immutable value with no behaviour of its own.
 */
package app.moneta.core.model.debt

import app.moneta.core.model.account.AccountId
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.operation.DebtDirection
import app.moneta.core.model.operation.OperationId
import kotlinx.datetime.LocalDate

/**
 * Both amounts are Long minor-unit values tied to the given currency, and comment may be null.
 */
data class DebtHistoryRow(
    val operationId: OperationId,
    val date: LocalDate,
    val accountId: AccountId,
    val direction: DebtDirection,
    val amountMinor: Long,
    val currency: CurrencyCode,
    val saldoAfterMinor: Long,
    val comment: String?,
)
