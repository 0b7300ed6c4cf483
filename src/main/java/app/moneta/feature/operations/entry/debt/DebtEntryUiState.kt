/*
 * Describes what the debt entry screen renders. The screen shows Loading while the view model is
 * still preparing, and NotFound when the edited operation or the posted rule is missing. Once
 * everything is ready it shows Ready with every field it displays, and post holds the context of a
 * recurring-payment posting.
 */
package app.moneta.feature.operations.entry.debt

import app.moneta.feature.operations.entry.AccountChipUi
import app.moneta.feature.operations.entry.AmountFieldUi
import kotlinx.datetime.LocalDate

sealed interface DebtEntryUiState {
    data object Loading : DebtEntryUiState
    data object NotFound : DebtEntryUiState

    /**
     * The view model builds Ready only once the draft, the reference data and today's date are all
     * present.
     */
    data class Ready(
        val isEdit: Boolean,
        val date: LocalDate,
        val dateChip: String,
        val segments: List<String>,
        val segmentIndex: Int,
        val people: List<PersonChipUi>,
        val newPerson: String?,
        val amount: AmountFieldUi,
        val hint: String?,
        val accounts: List<AccountChipUi>,
        val showMoreAccounts: Boolean,
        val envelope: DebtEnvelopeUi?,
        val freeNote: String?,
        /** True while the keypad is shown. */
        val keypadVisible: Boolean,
        val post: DebtPostUi? = null,
    ) : DebtEntryUiState
}
