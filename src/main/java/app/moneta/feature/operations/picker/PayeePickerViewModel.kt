/*
 * Builds the payee picker's screen state by combining payees, operations and categories into items
 * through PayeeStats, then narrowing them by the current query. setQuery feeds the query flow, and
 * state is recomputed whenever either the items or the query change. create looks up the trimmed
 * name first, so an existing payee is returned instead of a duplicate being made. Invalid input is
 * reported through the one-shot messages flow.
 */
package app.moneta.feature.operations.picker

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.moneta.core.model.common.DomainException
import app.moneta.core.model.operation.OperationKind
import app.moneta.core.model.repository.CategoryRepository
import app.moneta.core.model.repository.OperationRepository
import app.moneta.core.model.repository.PayeeRepository
import app.moneta.core.rates.RatesCalendar
import app.moneta.feature.operations.picker.logic.CreateRule
import app.moneta.feature.operations.picker.logic.PayeeItem
import app.moneta.feature.operations.picker.logic.PayeeStats

import kotlin.time.Clock

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.datetime.LocalDate

/**
 * Выбор контрагента. Логика — в [PayeeStats]; этот класс только
 * склеивает потоки и считает на запрос/дату.
 *
 * Создание выполняет явное действие: ввод уже занятого имени
 * открывает существующего контрагента вместо создания дубля.
 */
class PayeePickerViewModel(
    private val payees: PayeeRepository,
    operations: OperationRepository,
    categories: CategoryRepository,
    clock: Clock,
    private val kind: OperationKind,
) : ViewModel() {

    /**
     * Holds the raw text as typed; trimming happens only when deriving createName and in create.
     */
    private val query = MutableStateFlow("")
    /** Дата для «недавних» фиксируется при входе, а не при каждом пересчёте. */
    private val todayDate: LocalDate = RatesCalendar.today(clock)
    /**
     * Buffered, so create can send an error without waiting for a collector unless the buffer is
     * already full.
     */
    private val messageChannel = Channel<String>(Channel.BUFFERED)
    /**
     * Guards against re-entry: a second create call made while the first is suspended gets null.
     * It is reset in finally.
     */
    private var createInFlight = false

    /**
     * Rebuilt whenever any of the three sources emits, and counted only for the operation kind
     * given to this picker.
     */
    private val allItems: Flow<List<PayeeItem>> = combine(
        payees.observePayees(),
        operations.observeOperations(),
        categories.observeCategories(true),
    ) { payeeList, operationList, categoryList ->
        PayeeStats.build(payeeList, operationList, categoryList, kind)
    }

    val state: StateFlow<PayeePickerState> =
        combine(allItems, query) { items, q ->
            val view = PayeeStats.visible(items, q)
            // The state keeps q unchanged so the field shows exactly what was typed. The create
            // action gets the trimmed name, so "  Cafe " offers "Cafe" when CreateRule allows it.
            val trimmed = q.trim()
            PayeePickerState(
                isLoading = false,
                query = q,
                today = todayDate,
                isSearch = view.isSearch,
                items = view.items,
                createName = if (CreateRule.canCreate(q, items.map { it.name })) trimmed else null,
            )
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS), PayeePickerState())

    /** Одноразовые сообщения (ошибка создания). */
    val messages: Flow<String> = messageChannel.receiveAsFlow()

    fun setQuery(text: String) {
        query.value = text
    }

    fun pickOf(item: PayeeItem): PayeePick =
        PayeePick(id = item.id, name = item.name, categoryId = item.category?.id)

    suspend fun create(name: String): PayeePick? {
        // A call that arrives while another create is still running returns null without doing
        // anything.
        if (createInFlight) return null
        createInFlight = true
        val cleanName = name.trim()
        return try {
            try {
                val existingId = payees.findByName(cleanName)
                if (existingId == null) {
                    PayeePick(payees.create(cleanName), cleanName)
                } else {
                    // Waits for the first item list to get the category. If the payee is not in
                    // that list yet, it falls back to the id and the cleaned name.
                    val existing = allItems.first().firstOrNull { it.id == existingId }
                    existing?.let(::pickOf) ?: PayeePick(existingId, cleanName)
                }
            } catch (_: DomainException.InvalidInput) {
                messageChannel.send("Введите название")
                null
            }
        } finally {
            createInFlight = false
        }
    }

    private companion object {
        /**
         * Upstream flows keep running for five seconds after the last subscriber stops collecting
         * state.
         */
        const val STOP_TIMEOUT_MILLIS = 5_000L
    }
}
