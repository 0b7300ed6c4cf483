/*
 * Immutable data for one row in a debts list, keyed by payee.
 */
package app.moneta.feature.debts.logic

import app.moneta.core.designsystem.theme.CategoryColor
import app.moneta.core.model.money.Money
import app.moneta.core.model.payee.PayeeId

/**
 * amount is nullable, so a row may carry no Money value.
 */
data class DebtRowUi(
    val payeeId: PayeeId,
    val name: String,
    val initial: String,
    val color: CategoryColor,
    val subtitle: String,
    val amount: Money?,
)
