package app.moneta.feature.budget.state

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.moneta.core.budget.BudgetMonth
import app.moneta.core.budget.BudgetService
import app.moneta.core.budget.BudgetSnapshot
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.common.DomainException
import app.moneta.core.model.money.Money
import app.moneta.core.model.repository.CategoryRepository
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.YearMonth
import kotlinx.datetime.minusMonth

class AllocateViewModel(
    private val service: BudgetService,
    categories: CategoryRepository,
    private val month: YearMonth,
) : ViewModel() {
    private val drafts = MutableStateFlow<Map<CategoryId, Draft>>(emptyMap())

    /**
     * Allocated totals from the latest active month snapshot. Written in `reconcile`, used as the
     * base value when a draft is put.
     */
    private var shown: Map<CategoryId, Money> = emptyMap()
    private val pinned = MutableStateFlow<CategoryId?>(null)
    private val keypad = MutableStateFlow(true) // shown by default

    /**
     * Per category, the distinct amounts committed since the last unpin; passed to the mapper.
     */
    private val typed = MutableStateFlow<Map<CategoryId, Set<Money>>>(emptyMap())
    private val errorChannel = Channel<DomainException>(Channel.BUFFERED)

    /**
     * Reads the current value once; callers are not notified of later changes.
     */
    val focus: CategoryId? get() = pinned.value
    val keypadShown: Boolean get() = keypad.value

    val errors: Flow<DomainException> = errorChannel.receiveAsFlow()

    fun setKeypadShown(shown: Boolean) {
        keypad.value = shown
    }

    private class Editing(
        val drafts: Map<CategoryId, Money>,
        val focus: CategoryId?,
        val typed: Map<CategoryId, Set<Money>>,
    )

    val state: StateFlow<AllocateUiState> =
        combine(
            service.observeMonth(month).onEach(::reconcile),
            service.observeMonth(month.minusMonth()),
            categories.observeCategories(includeArchived = true),
            combine(
                // Only draft values matter for rendering; a change to the written flags alone
                // does not re-render.
                drafts.map { d -> d.mapValues { it.value.value } }.distinctUntilChanged(),
                pinned,
                typed,
                ::Editing,
            ),
        ) { snapshot, previousSnapshot, allCategories, editing ->
            AllocateUiMapper.allocate(
                snapshot,
                previousSnapshot,
                allCategories,
                editing.drafts,
                pinned = setOfNotNull(editing.focus),
                typed = editing.typed,
            )
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS), AllocateUiState.Loading)

    init {
        viewModelScope.launch { writeDrafts() }
    }

    fun pin(categoryId: CategoryId?) {
        // Moving the pin from one category to another keeps typed memory; only unpinning clears
        // it.
        pinned.value = categoryId
        // New session when nothing is pinned: typed memory clears, keypad resets to shown.
        if (categoryId == null) {
            typed.value = emptyMap()
            keypad.value = true
        }
    }

    /**
     * One amount entered for one category. Does nothing before the state is ready or when the
     * row already holds this amount with no write pending; otherwise the amount is recorded
     * per category and put as a draft.
     */
    fun setAllocated(categoryId: CategoryId, amountMinor: Long) {
        // Amounts entered before the first Ready state are dropped, not queued.
        val ready = state.value as? AllocateUiState.Ready ?: return
        val committed = Money(amountMinor, ready.mainCurrency)
        // Rows read committed allocations; double-committing the current value is a no-op.
        val current = ready.rows.firstOrNull { it.categoryId == categoryId }
        if (current != null && !current.pending && current.allocated == committed) return
        // Kept as a set, so entering the same amount twice records it once.
        typed.update { memory -> memory + (categoryId to (memory[categoryId].orEmpty() + committed)) }
        drafts.update { m ->
            AllocateDrafts.put(
                m,
                categoryId,
                committed,
                shown[categoryId] ?: Money.zero(ready.mainCurrency),
            )
        }
    }

    /**
     * Writes unwritten drafts one at a time, forever. A failed write drops that draft and
     * reports the error rather than retrying.
     */
    private suspend fun writeDrafts() {
        while (true) {
            // Suspends until some draft is unwritten, and returns at once while one already is.
            val dirty = drafts.first { d -> d.values.any { !it.written } }
            val (cat, draft) = dirty.entries.first { !it.value.written }
            try {
                service.setAllocated(cat, month, draft.value)
                drafts.update { AllocateDrafts.markWritten(it, cat, draft.value) }
            } catch (e: DomainException) {
                // Removing the draft is what ends the attempt; left unwritten, the next pass would
                // pick it up again at once.
                drafts.update { m -> if (m[cat]?.value == draft.value) m - cat else m }
                // When the buffer is full this suspends, so no further draft is written until
                // errors are collected.
                errorChannel.send(e)
            }
        }
    }

    private fun reconcile(snapshot: BudgetSnapshot) {
        // A snapshot that is not ready, or whose month is not active, leaves shown and the drafts
        // as they were.
        val m = (snapshot as? BudgetSnapshot.Ready)?.month as? BudgetMonth.Active ?: return
        shown = m.envelopes.associate { it.categoryId to it.allocated.total }
        // Reconcile the drafts against the new snapshot totals.
        drafts.update { AllocateDrafts.reconcile(it, shown) }
    }
}
