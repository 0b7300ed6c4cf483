/*
 * Models each screen of the import flow as a sealed set of states. A when over it must handle
 * every case. Each state carries only the data that its screen displays.
 */
package app.moneta.feature.imports

import app.moneta.core.model.account.AccountId
import app.moneta.imports.zenmoney.model.ImportReport
import app.moneta.imports.zenmoney.model.ImportStage
import app.moneta.imports.zenmoney.model.RecurringCandidate

sealed interface ImportUiState {
    data object Loading : ImportUiState

    /**
     * Shows progress as done out of total within the current stage; finished starts empty.
     */
    data class Importing(
        val stage: ImportStage,
        val done: Int,
        val total: Int,
        val finished: Map<ImportStage, Int> = emptyMap(),
    ) : ImportUiState

    /**
     * error is null until a fetch fails.
     */
    data class TokenInput(
        val hasSavedToken: Boolean,
        val error: FetchErrorUi? = null,
    ) : ImportUiState

    /**
     * selected holds String keys rather than candidate objects.
     */
    data class RuleSelection(
        val candidates: List<RecurringCandidate>,
        val selected: Set<String>,
    ) : ImportUiState

    /**
     * accountNames defaults to empty.
     */
    data class Summary(
        val report: ImportReport,
        val accountNames: Map<AccountId, String> = emptyMap(),
    ) : ImportUiState

    data class Failed(
        val reason: ImportFailure,
    ) : ImportUiState
}
