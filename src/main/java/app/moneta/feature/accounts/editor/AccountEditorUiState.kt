package app.moneta.feature.accounts.editor

import app.moneta.feature.accounts.logic.AccountForm

/** UI state for the account editor. */
sealed interface AccountEditorUiState {
    /**
     * Before the initial form is available.
     */
    data object Loading : AccountEditorUiState
    /**
     * Holds the form the editor starts from.
     */
    data class Ready(val initial: AccountForm) : AccountEditorUiState
}
