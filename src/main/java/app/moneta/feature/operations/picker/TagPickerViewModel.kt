package app.moneta.feature.operations.picker

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.moneta.core.model.common.DomainException
import app.moneta.core.model.repository.OperationRepository
import app.moneta.core.model.repository.TagRepository
import app.moneta.core.model.tag.TagId
import app.moneta.core.model.tag.TagInput
import app.moneta.feature.operations.picker.logic.CreateRule
import app.moneta.feature.operations.picker.logic.TagStats

import kotlin.uuid.Uuid

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ViewModel пикера тегов: поиск, создание и множественный выбор со счётчиком
 * использования тегов. Созданный или найденный по имени тег сразу добавляется в выбор.
 */
class TagPickerViewModel(
    private val tags: TagRepository,
    operations: OperationRepository,
    initial: Set<TagId>,
) : ViewModel() {
    private val query = MutableStateFlow("")
    private val selection = MutableStateFlow(initial)
    /**
     * Buffered, so send() does not suspend while no one collects. Each message reaches a single
     * collector.
     */
    private val messageChannel = Channel<String>(Channel.BUFFERED)
    private var creating = false

    /**
     * Holds the default TagPickerState until all four sources have emitted. Upstream stays active
     * for 5 s after the last subscriber leaves.
     */
    val state: StateFlow<TagPickerState> =
        combine(tags.observeTags(true), operations.observeOperations(), query, selection) {
            allTags,
            allOperations,
            q,
            sel,
            ->
            // Выбранные чипы строим без признака архива, чтобы выбранный архивный
            // тег не скрылся за фильтром по умолчанию.
            val usage = TagStats.build(allTags.map { it.copy(archived = false) }, allOperations)
            // Keeps the real archive flag, so the filtered list can still hide archived tags.
            val counts = TagStats.build(allTags, allOperations)
            TagPickerState(
                false,
                query = q,
                selected = usage.filter { it.id in sel },
                items = TagStats.filter(counts, q),
                selectedIds = sel,
                createName =
                    q.trim().takeIf {
                        // The rule gets the raw query, while createName exposes the trimmed text,
                        // or null when creation is not allowed.
                        CreateRule.canCreate(q, allTags.map { t -> t.name })
                    },
            )
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS), TagPickerState())

    val messages: Flow<String> = messageChannel.receiveAsFlow()

    /** Вызывается при каждом изменении выбора. */
    var onChange: (Set<TagId>) -> Unit = {}

    init {
        selection
            .drop(1) // стартовое значение — не изменение результата
            .onEach { onChange(it) }
            .launchIn(viewModelScope)
    }

    fun setQuery(text: String) {
        query.value = text
    }

    fun toggle(
        @Suppress("PrimitiveInCollection") id: Uuid,
    ) = selection.update { set ->
        val tagId = TagId(id)
        if (tagId in set) set - tagId else set + tagId
    }

    /** Точка входа UI: создание запускается в scope VM. */
    fun submitCreate(name: String) {
        viewModelScope.launch { create(name) }
    }

    /**
     * Находит тег по имени или создаёт новый и сразу выбирает его;
     * вызов во время уже идущего создания игнорируется.
     */
    suspend fun create(name: String) {
        // This check-and-set runs before any suspension point, so a second create() started while
        // the first awaits the repository returns at once instead of inserting a duplicate tag.
        if (creating) return
        creating = true
        val trimmed = name.trim()
        try {
            val tag =
                tags.findByName(trimmed)
                    ?: tags.create(TagInput(name = trimmed, false))
            selection.update { it + tag }
            query.value = ""
        } catch (e: DomainException.InvalidInput) {
            // Only invalid input becomes a user message. Other exceptions propagate after the flag
            // is reset.
            messageChannel.send("Введите название")
        } finally {
            // Cleared in finally so that any failure, not just invalid input, leaves creation
            // possible again.
            creating = false
        }
    }

    fun result(): Set<TagId> = selection.value

    private companion object {
        const val STOP_TIMEOUT_MILLIS = 5_000L
    }
}
