package app.moneta.feature.accounts.list

import app.moneta.core.model.money.CurrencyCode
import app.moneta.feature.accounts.logic.AccountsSummary

/** Observable state of the accounts screen. */
public sealed interface AccountsUiState {
    public data object Loading : AccountsUiState

    /**
     * mainCurrency has a value even when mainCurrencyChosen is false, so check the flag before
     * treating it as the user's choice.
     */
    public data class Content(
        val summary: AccountsSummary,
        val mainCurrency: CurrencyCode,
        /** Whether the user has chosen the main currency. */
        val mainCurrencyChosen: Boolean,
    ) : AccountsUiState
}
