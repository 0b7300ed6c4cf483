package app.moneta.feature.operations.entry

import app.moneta.core.designsystem.component.CategoryPickerItem
import app.moneta.core.designsystem.component.TagLabel
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.tag.TagId
import app.moneta.feature.operations.entry.debt.DebtEntryTarget
import app.moneta.feature.operations.entry.logic.AmountSlot
import app.moneta.feature.operations.entry.logic.CategoryMode
import app.moneta.feature.operations.entry.logic.CurrencySheetRow
import app.moneta.feature.operations.entry.logic.EntryKind
import kotlinx.datetime.LocalDate

/**
 * The screen state of the operation entry form: loading, not found, a debt entry
 * for a given [DebtEntryTarget], or the ready form.
 */
sealed interface EntryUiState {
    /**
     * As a data object it is a single instance with equality by type.
     */
    data object Loading : EntryUiState
    data object NotFound : EntryUiState
    /**
     * A debt entry holds only its target and none of the Ready form fields.
     */
    data class Debt(val target: DebtEntryTarget) : EntryUiState
    /**
     * Only the trailing fields have defaults (accounts sheet closed, no currency chip, no foreign
     * block, no currency-sheet rows, no post, no author), so a Ready can be built without them.
     * Every field before them must be passed on each construction. Being a data class, changes go
     * through copy() and equality compares all fields.
     */
    data class Ready(
        val isEdit: Boolean,
        val title: String,
        val date: LocalDate,
        val dateChip: String,
        val kind: EntryKind,
        val kindIndex: Int,
        val isFx: Boolean,
        val from: AmountFieldUi,
        val to: AmountFieldUi?,
        val focused: AmountSlot,
        val keypadVisible: Boolean,
        val fromAccounts: List<AccountChipUi>,
        val toAccounts: List<AccountChipUi>,
        val fromAccountName: String,
        val toAccountName: String,
        val rateText: String?,
        val dayHint: String?,
        val categoryMode: CategoryMode,
        val categoryItems: List<CategoryPickerItem>,
        val selectedCategoryKey: String?,
        val selectedCategoryId: CategoryId?,
        val refundNote: String?,
        val showPayee: Boolean,
        val payeeName: String,
        val hasPayee: Boolean,
        val showTags: Boolean,
        val tagIds: Set<TagId>,
        val tagLabels: List<TagLabel>,
        val comment: String,
        // The [More] accounts sheet starts closed.
        val showMoreAccounts: Boolean = false,
        /** The collapsed currency chip; null when not shown. */
        val currencyChip: CurrencyChipUi? = null,
        /** The foreign amount block; null when not shown. */
        val foreign: ForeignAmountUi? = null,
        /** The currency-sheet rows; empty by default. */
        val currencySheet: List<CurrencySheetRow> = emptyList(),
        /** The post shown in the form; null by default. */
        val post: PostUi? = null,
        /** The author line; null by default. */
        val author: String? = null,
    ) : EntryUiState
}
