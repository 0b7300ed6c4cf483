/*
 * Models the debt person screen as loading, not found, or showing that person's data.
 */
package app.moneta.feature.debts.person

import app.moneta.feature.debts.logic.DebtPersonUi

sealed interface DebtPersonUiState {
    data object Loading : DebtPersonUiState
    data object NotFound : DebtPersonUiState
    data class Content(val person: DebtPersonUi) : DebtPersonUiState
}
