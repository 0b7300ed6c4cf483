/*
 * Drives the screen that creates or edits a recurring-operation rule, and publishes one UI state
 * built from four flows: the load stage, the form, the reference data and keypad visibility. At
 * start-up, initialize waits for the first snapshot of the reference data and for today's date. It
 * then fills the form in one of three ways: from an existing rule, from a sample operation, or as
 * a blank form. After that, each user edit goes through change, which applies the edit and trims
 * both amounts to the decimal places of their accounts' currencies. Save and delete share the busy
 * flag. They report errors through messages and success through closed.
 */
package app.moneta.feature.operations.recurring

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.moneta.core.designsystem.component.KeypadKey
import app.moneta.core.model.account.Account
import app.moneta.core.model.account.AccountId
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.common.DomainException
import app.moneta.core.model.common.PeriodUnit
import app.moneta.core.model.common.TodaySource
import app.moneta.core.model.money.CurrencyMinorUnits
import app.moneta.core.model.operation.OperationId
import app.moneta.core.model.recurring.RecurringOperation
import app.moneta.core.model.recurring.RecurringOperationId
import app.moneta.core.model.repository.AccountRepository
import app.moneta.core.model.repository.CategoryRepository
import app.moneta.core.model.repository.OperationRepository
import app.moneta.core.model.repository.PayeeRepository
import app.moneta.core.model.repository.RecurringOperationRepository
import app.moneta.core.navigation.RecurringFormRoute
import app.moneta.feature.operations.entry.logic.AmountSlot
import app.moneta.feature.operations.entry.logic.CategoryRule
import app.moneta.feature.operations.entry.logic.EntryDefaults
import app.moneta.feature.operations.picker.PayeePick
import app.moneta.feature.operations.recurring.logic.RecurringFormState
import app.moneta.feature.operations.recurring.logic.RecurringListMapper
import app.moneta.feature.operations.recurring.logic.RuleEnding
import app.moneta.feature.operations.recurring.logic.RuleKind
import app.moneta.feature.operations.recurring.logic.RuleResult
import kotlin.uuid.Uuid
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate

/**
 * Only route, recurring, operations and todaySource are kept as fields. The other three
 * repositories are used only to build the combined data flow.
 */
class RecurringFormViewModel(
    private val route: RecurringFormRoute,
    private val recurring: RecurringOperationRepository,
    accounts: AccountRepository,
    categories: CategoryRepository,
    payees: PayeeRepository,
    private val operations: OperationRepository,
    private val todaySource: TodaySource,
) : ViewModel() {

    /**
     * Tracks the start-up stage apart from the form itself, so the screen stays in Loading until
     * initialize has set both the form and the stage.
     */
    private sealed interface Load {
        data object Loading : Load
        data object NotFound : Load
        /**
         * The title and today are captured once during initialize and are not refreshed
         * afterwards, even if the date changes while the form is open.
         */
        data class Ready(val isEdit: Boolean, val title: String, val today: LocalDate) : Load
    }

    /**
     * Buffered channels let send return without waiting for a collector. receiveAsFlow hands each
     * value to only one collector.
     */
    private val messageChannel = Channel<String>(Channel.BUFFERED)
    private val closedChannel = Channel<Unit>(Channel.BUFFERED)

    /**
     * The stage starts at Loading and moves to Ready or NotFound once, inside initialize.
     */
    private val load = MutableStateFlow<Load>(Load.Loading)
    /**
     * The form is null until initialize fills it, and change leaves a null form untouched.
     */
    private val form = MutableStateFlow<RecurringFormState?>(null)
    /**
     * Keypad visibility is kept outside the form state, so showing or hiding the keypad never runs
     * the amount trimming in change.
     */
    private val keypad = MutableStateFlow(false)

    // Единый снимок справочников для формы и сохранения.
    private val data: StateFlow<RuleFormData?> = combine(
        accounts.observeAccounts(includeArchived = true),
        categories.observeCategories(includeArchived = true),
        payees.observePayees(),
        ::RuleFormData,
    ).stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * The result is Ready only when the stage is Ready and both the form and the data are present.
     * Every other combination shows as Loading or NotFound.
     */
    val state: StateFlow<RecurringFormUiState> = combine(load, form, data, keypad) {
        loadState, formState, formData, showKeypad ->
        when (loadState) {
            Load.Loading -> RecurringFormUiState.Loading
            Load.NotFound -> RecurringFormUiState.NotFound
            is Load.Ready ->
                if (formState != null && formData != null) {
                    RecurringFormUiState.Ready(
                        form = formState,
                        data = formData,
                        isEdit = loadState.isEdit,
                        title = loadState.title,
                        today = loadState.today,
                        keypadVisible = showKeypad,
                    )
                } else {
                    // This covers a Ready stage that arrives while the form or the data is still
                    // null.
                    RecurringFormUiState.Loading
                }
        }
    }.stateIn(
        viewModelScope, SharingStarted.WhileSubscribed(5000L),
        RecurringFormUiState.Loading,
    )

    /** Разовые сообщения форме: ошибки сохранения/удаления. */
    val messages: Flow<String> = messageChannel.receiveAsFlow()

    /** Разовый сигнал закрыться. */
    val closed: Flow<Unit> = closedChannel.receiveAsFlow()

    // `true`, пока идёт закрывающая форму операция (сохранение или удаление);
    // блокирует повторный запуск в окне до `closed`.
    private var busy = false

    // Исходное правило редактирования; `null` в режиме создания.
    private var original: RecurringOperation? = null

    init {
        // Initialization runs once per ViewModel instance in its scope, and the stage stays at
        // Loading until it finishes.
        viewModelScope.launch { initialize() }
    }

    private suspend fun initialize() {
        // Waits for the first non-null snapshot, so the account list is available for building the
        // form and the title.
        val loaded = data.filterNotNull().first()
        // Only the first value is taken, so today is fixed for the whole life of the form.
        val today = todaySource.observeToday().first()
        val editId = route.recurringId
        // Операция-образец ищется только при создании; если её нет, открывается пустая форма.
        val sourceOperation = if (editId == null) {
            // A sample operation is looked up only when its id parses as a UUID. A malformed id,
            // or an operation that no longer exists, falls through to the blank-form branch.
            route.fromOperationId
                ?.let { parseUuid(it) }
                ?.let { operations.observeOperation(OperationId(it)).first() }
        } else {
            // In edit mode any sample operation id in the route is ignored.
            null
        }
        when {
            editId != null -> {
                // A malformed id gives null here, so it leads to NotFound just as a missing rule
                // does.
                val rule = parseUuid(editId)?.let {
                    recurring.observeRecurringOperation(RecurringOperationId(it)).first()
                }
                // A rule with deletedAt set is treated as missing.
                if (rule == null || rule.meta.deletedAt != null) {
                    load.value = Load.NotFound
                    return
                }
                // Setting original is what switches save and delete into edit mode.
                original = rule
                // The form is filled before the stage is set, so the state never shows a Ready
                // stage with a missing form.
                form.value = RecurringFormState.fromRule(rule, loaded.accounts)
                load.value = Load.Ready(
                    isEdit = true,
                    title = RecurringListMapper.title(rule, loaded.refs),
                    today = today,
                )
            }

            sourceOperation != null -> {
                // The route's unit text must match an enum name exactly. An absent or unmatched
                // name falls back to MONTH, and an absent step falls back to 1.
                val unit = route.unit?.let { name -> PeriodUnit.entries.find { it.name == name } }
                    ?: PeriodUnit.MONTH
                form.value = RecurringFormState.fromOperation(
                    sourceOperation,
                    unit,
                    route.step ?: 1,
                    today,
                    loaded.accounts,
                )
                load.value = Load.Ready(isEdit = false, title = NEW_TITLE, today = today)
            }

            else -> {
                // Passes an empty list as the second argument, and a null result leaves the form
                // without an account.
                val defaultAccount = EntryDefaults.defaultAccount(loaded.accounts, emptyList())
                form.value = RecurringFormState.new(today, defaultAccount?.id)
                // The keypad opens automatically only for a blank new rule.
                keypad.value = true
                load.value = Load.Ready(isEdit = false, title = NEW_TITLE, today = today)
            }
        }
    }

    /**
     * Uuid.parse throws IllegalArgumentException on malformed text, and that is turned into null
     * here.
     */
    private fun parseUuid(text: String): Uuid? =
        try {
            Uuid.parse(text)
        } catch (e: IllegalArgumentException) {
            null
        }

    fun setKind(kind: RuleKind) = change { current, formData ->
        current.withKind(kind, formData.accounts)
    }

    /**
     * The slot decides both which amount receives the key and how many fractional digits are
     * allowed. The digit count comes from the currency of that slot's account.
     */
    fun onKey(key: KeypadKey) = change { current, formData ->
        val slot = effectiveSlot(current, formData)
        val digits = minorDigits(current, formData, slot)
        if (slot == AmountSlot.From) {
            current.copy(amount = current.amount.apply(key, digits))
        } else {
            current.copy(toAmount = current.toAmount.apply(key, digits))
        }
    }

    /**
     * Clears only the amount that typing currently goes into.
     */
    fun clearAmount() = change { current, formData ->
        if (effectiveSlot(current, formData) == AmountSlot.From) {
            current.copy(amount = current.amount.cleared())
        } else {
            current.copy(toAmount = current.toAmount.cleared())
        }
    }

    /**
     * The chosen slot is stored even when the transfer is not a currency exchange, but
     * effectiveSlot ignores it in that case.
     */
    fun focus(slot: AmountSlot) {
        keypad.value = true // выбор слота возвращает клавиатуру
        change { current, _ -> current.copy(focused = slot) }
    }

    fun openKeypad() { keypad.value = true }

    fun closeKeypad() { keypad.value = false }

    /** Фокус на комментарии прячет нумпад, чтобы не перекрывать поле. */
    fun onCommentFocus(focused: Boolean) { if (focused) keypad.value = false }

    fun selectAccount(id: AccountId) = change { current, formData ->
        current.withAccount(id, formData.accounts)
    }

    fun selectToAccount(id: AccountId) = change { current, formData ->
        current.withToAccount(id, formData.accounts)
    }

    fun selectCategory(id: CategoryId?) = change { current, _ ->
        current.copy(categoryId = id)
    }

    /** Выбор получателя из пикера с проставкой категории по тем же правилам, что и на экране операции. */
    fun applyPayee(pick: PayeePick) = change { current, formData ->
        val withPayee = current.copy(payeeId = pick.id)
        // If the payee has no category, or its category is missing from the current list, the
        // category stays as it was.
        val pickedCategory = pick.categoryId?.let { categoryId ->
            formData.categories.find { it.id == categoryId }
        }
        // The picked category replaces the current one only when CategoryRule allows it for the
        // form's category mode. Otherwise only the payee changes.
        if (pickedCategory != null &&
            CategoryRule.allows(current.categoryMode(formData.accounts), pickedCategory)
        ) {
            withPayee.copy(categoryId = pickedCategory.id)
        } else {
            withPayee
        }
    }

    fun clearPayee() = change { current, _ -> current.copy(payeeId = null) }

    fun setComment(value: String) = change { current, _ -> current.withComment(value) }

    fun setInterval(unit: PeriodUnit) = change { current, _ -> current.withInterval(unit) }

    fun changeStep(delta: Int) = change { current, _ -> current.withStepChange(delta) }

    fun setCalendarMonth(on: Boolean) = change { current, _ -> current.withCalendarMonth(on) }

    fun toggleWeekday(day: DayOfWeek) = change { current, _ -> current.withWeekdayToggled(day) }

    fun setMonthDay(day: Int) = change { current, _ -> current.withMonthDay(day) }

    fun setStartDate(date: LocalDate) = change { current, _ -> current.withStartDate(date) }

    fun setEnding(ending: RuleEnding) = change { current, _ -> current.withEnding(ending) }

    fun setEndDate(date: LocalDate) = change { current, _ -> current.withEndDate(date) }

    fun changeCount(delta: Int) = change { current, _ -> current.withCountChange(delta) }

    /**
     * Returns without doing anything if the form, the data or the Ready stage is missing. The busy
     * flag is set before the coroutine starts, so a second tap is ignored.
     */
    fun save() {
        val current = form.value ?: return
        val formData = data.value ?: return
        val ready = load.value as? Load.Ready ?: return
        if (busy) return
        busy = true
        viewModelScope.launch {
            val existing = original
            // Checked only in edit mode: true when any handled entry refers to this rule's id. The
            // result is passed to toInput.
            val hasHandled = existing != null && recurring.observeHandled()
                .first().any { it.recurringOperationId == existing.id }
            // The snapshots of the form and data taken at the call are validated, not later edits.
            when (val result =
                current.toInput(formData.accounts, existing, hasHandled, ready.today)) {
                is RuleResult.Invalid -> {
                    // Clearing busy lets the user fix the error and save again.
                    busy = false
                    messageChannel.send(result.error.text)
                }

                is RuleResult.Valid -> try {
                    if (existing != null) {
                        recurring.update(existing.id, result.input)
                    } else {
                        recurring.create(result.input)
                    }
                    // After success busy stays true, so no further save or delete can start before
                    // the screen closes.
                    closedChannel.send(Unit)
                } catch (error: DomainException) {
                    busy = false
                    messageChannel.send(saveErrorText(error))
                }
            }
        }
    }

    fun delete() {
        // Delete works only in edit mode, because original is null for a new rule.
        val existing = original ?: return
        if (busy) return
        busy = true
        viewModelScope.launch {
            try {
                recurring.delete(existing.id)
                closedChannel.send(Unit)
            } catch (error: DomainException) {
                busy = false
                messageChannel.send(DELETE_ERROR)
            }
        }
    }

    /**
     * Turns each of the three DomainException subtypes into a fixed user message.
     */
    private fun saveErrorText(error: DomainException): String = when (error) {
        is DomainException.InvalidInput -> "Проверьте расписание и суммы"
        is DomainException.Conflict -> "Не удалось сохранить правило"
        is DomainException.NotFound ->
            "Счёт, категория или получатель были удалены — выберите заново"
    }

    /** Атомарно применяет правку к форме и подгоняет суммы под валюты счетов. */
    private fun change(
        transform: (RecurringFormState, RuleFormData) -> RecurringFormState,
    ) {
        // If the reference data is not loaded yet, the edit is dropped. update retries the
        // transform if the form changes at the same time.
        val formData = data.value ?: return
        form.update { current ->
            current?.let { fitted(transform(it, formData), formData) }
        }
    }

    private fun accountOf(id: AccountId?, formData: RuleFormData): Account? =
        formData.accounts.find { it.id == id }

    /**
     * True only for a transfer whose two accounts are both found and have different currencies.
     */
    private fun isFx(current: RecurringFormState, formData: RuleFormData): Boolean {
        if (current.kind != RuleKind.Transfer) return false
        val from = accountOf(current.accountId, formData) ?: return false
        val to = accountOf(current.toAccountId, formData) ?: return false
        return from.currency != to.currency
    }

    // Без обмена валют ввод всегда идёт в сумму источника.
    private fun effectiveSlot(current: RecurringFormState, formData: RuleFormData): AmountSlot =
        if (isFx(current, formData)) current.focused else AmountSlot.From

    /**
     * Uses the decimal places of the currency of the slot's account. For example, a currency with
     * zero minor units gives 0. An account that is not found gives the default of 2.
     */
    private fun minorDigits(
        current: RecurringFormState,
        formData: RuleFormData,
        slot: AmountSlot,
    ): Int = accountOf(
        if (slot == AmountSlot.From) current.accountId else current.toAccountId,
        formData,
    )?.let { CurrencyMinorUnits.of(it.currency) } ?: 2

    // Усекает суммы до числа знаков валют выбранных счетов.
    private fun fitted(current: RecurringFormState, formData: RuleFormData): RecurringFormState =
        current.copy(
            amount = current.amount.truncated(minorDigits(current, formData, AmountSlot.From)),
            toAmount = current.toAmount.truncated(minorDigits(current, formData, AmountSlot.To)),
        )

    companion object {
        // The same title is used for both creation paths: from a sample operation and from a blank
        // form.
        private const val NEW_TITLE = "Новая регулярная"
        private const val DELETE_ERROR = "Не удалось удалить правило"
    }
}
