/*
 * Merges the repository's category stream with the search text and the expanded set into one
 * picker state, rebuilding the trees on every emission of any of the three. setQuery and toggle
 * only write their private flows, and combine picks up the change. Until the category flow first
 * emits, subscribers see the default state, which has isLoading true and empty trees.
 */
package app.moneta.feature.operations.picker

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.category.CategoryKind
import app.moneta.core.model.repository.CategoryRepository
import app.moneta.feature.operations.picker.logic.CategoryTree
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/** Builds the category tree for the picker, filtered by the search query, with expanded nodes tracked. */
internal class CategoryAllViewModel(
    categories: CategoryRepository,
    mode: CategoryPickMode,
) : ViewModel() {

    private val query = MutableStateFlow("")
    private val expanded = MutableStateFlow<Set<CategoryId>>(emptySet())
    /**
     * TransferOptional uses the same kinds as Expense, and BOTH categories appear in either
     * direction.
     */
    private val allowedKinds: Set<CategoryKind> = when (mode) {
        CategoryPickMode.Expense, CategoryPickMode.TransferOptional ->
            setOf(CategoryKind.EXPENSE, CategoryKind.BOTH)
        CategoryPickMode.Income -> setOf(CategoryKind.INCOME, CategoryKind.BOTH)
    }
    /**
     * Only Income mode gets a second tree of expense categories as refund nodes; other modes leave
     * the set empty, so no second build runs.
     */
    private val refundKinds: Set<CategoryKind> =
        if (mode == CategoryPickMode.Income) setOf(CategoryKind.EXPENSE) else emptySet()

    /**
     * Upstream collection stops five seconds after the last subscriber leaves, so a short gap such
     * as a rotation keeps it running.
     */
    val state: StateFlow<CategoryAllState> =
        combine(categories.observeCategories(true), query, expanded) { all, q, exp ->
            CategoryAllState(
                isLoading = false,
                query = q,
                nodes = CategoryTree.build(all, allowedKinds, q),
                refundNodes = if (refundKinds.isEmpty()) emptyList() else CategoryTree.build(all, refundKinds, q),
                expanded = exp,
            )
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS), CategoryAllState())

    fun setQuery(text: String) {
        query.value = text
    }

    fun toggle(id: CategoryId) {
        // Flips membership, so toggling the same id twice returns the set to its starting
        // contents.
        expanded.update { cur -> if (id in cur) cur - id else cur + id }
    }

    private companion object {
        const val STOP_TIMEOUT_MILLIS = 5_000L
    }
}
