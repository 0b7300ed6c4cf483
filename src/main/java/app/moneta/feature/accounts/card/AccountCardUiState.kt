/*
 * Describes the account card screen as loading, not found, or loaded content holding the account,
 * its balances, day-grouped history, planned block, paging flag and edit form.
 */
package app.moneta.feature.accounts.card

import app.moneta.core.model.account.Account
import app.moneta.core.model.money.Money
import app.moneta.feature.accounts.logic.AccountForm

sealed interface AccountCardUiState {
    data object Loading : AccountCardUiState

    data object NotFound : AccountCardUiState

    /**
     * The form is non-null in every Content, so it is present whether or not editing is true.
     */
    data class Content(
        val account: Account,
        val balance: Money,
        val convertedBalance: Money?,
        val subtitle: String,
        val hasOperations: Boolean,
        val operations: List<AccountHistoryDay>,
        val planned: AccountPlannedBlock?,
        val hasMore: Boolean,
        val foreignCurrencyBudgetNote: String?,
        val confirmBudgetChange: Boolean?,
        val editing: Boolean,
        val form: AccountForm,
    ) : AccountCardUiState
}
