/*
 * Immutable display state for one payee: identity, colour, a settled flag, balance and history
 * lists, and preformatted strings.
 */
package app.moneta.feature.debts.logic

import app.moneta.core.designsystem.theme.CategoryColor
import app.moneta.core.model.payee.PayeeId

/**
 * Only settledNote may be null; every other text field must be supplied.
 */
data class DebtPersonUi(
    val payeeId: PayeeId,
    val name: String,
    val initial: String,
    val color: CategoryColor,
    val settled: Boolean,
    val balances: List<DebtBalanceUi>,
    val settledTitle: String,
    val settledNote: String?,
    val returnLabel: String,
    val returnKind: String,
    val defaultKind: String,
    val history: List<DebtHistoryRowUi>,
)
