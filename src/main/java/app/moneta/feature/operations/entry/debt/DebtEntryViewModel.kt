/*
 * Drives the debt entry screen in one of three modes taken from the target: a new debt, editing an
 * existing debt operation, or posting an occurrence of a recurring rule. initialize waits for the
 * combined reference data and today's date, fills a draft for the mode, then sets the load flag to
 * Ready or NotFound. Each user action rewrites the draft through change. state recombines the
 * draft, data, date and screen flags into a DebtEntryUiState via DebtEntryMapper. save validates
 * the draft, resolves a typed-in person and decides whether you currently owe, then creates,
 * updates or posts; outcomes reach the screen through the messages and closed channels.
 */
package app.moneta.feature.operations.entry.debt

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.moneta.core.designsystem.component.KeypadKey
import app.moneta.core.model.account.AccountId
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.common.DomainException
import app.moneta.core.model.common.TodaySource
import app.moneta.core.model.money.CurrencyMinorUnits
import app.moneta.core.model.operation.DebtDirection
import app.moneta.core.model.operation.OperationDetails
import app.moneta.core.model.operation.OperationInput
import app.moneta.core.model.payee.PayeeId
import app.moneta.core.model.recurring.RecurringOperation
import app.moneta.core.model.recurring.RecurringOperationInput
import app.moneta.core.model.recurring.toInput
import app.moneta.core.model.repository.AccountRepository
import app.moneta.core.model.repository.CategoryRepository
import app.moneta.core.model.repository.OperationRepository
import app.moneta.core.model.repository.PayeeRepository
import app.moneta.core.model.repository.RecurringOperationRepository
import app.moneta.feature.operations.deletion.OperationDeletion
import app.moneta.feature.operations.entry.logic.AmountExpression
import app.moneta.feature.operations.entry.logic.EntryDefaults
import app.moneta.feature.operations.entry.logic.debtAmountDiffers
import app.moneta.feature.operations.entry.logic.debtPostDraft
import app.moneta.feature.operations.entry.logic.withAmountsOf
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
import kotlinx.datetime.LocalDate

/**
 * Экран ввода долга: новый долг, редактирование существующей операции и
 * проведение повторяющегося платежа.
 */
class DebtEntryViewModel(
    private val target: DebtEntryTarget,
    private val operations: OperationRepository,
    private val recurring: RecurringOperationRepository,
    accounts: AccountRepository,
    categories: CategoryRepository,
    private val payees: PayeeRepository,
    private val todaySource: TodaySource,
    private val deletion: OperationDeletion,
) : ViewModel() {

    /**
     * At most one of these three is non-null, since target has a single type; the rest of the
     * class branches on them instead of on target.
     */
    private val editId = (target as? DebtEntryTarget.Edit)?.id
    private val post = target as? DebtEntryTarget.Post
    private val firstPerson = (target as? DebtEntryTarget.New)?.payeeId

    /** Правило повторяющегося платежа — только для [DebtEntryTarget.Post]. */
    private var rule: RecurringOperation? = null

    /** Запомнить новую сумму в правиле при проведении. */
    private val rememberAmount = MutableStateFlow(false)

    /**
     * Tracks only initialization; Ready still renders as Loading until the draft, data and today
     * are all present.
     */
    private sealed interface Load {
        data object Loading : Load
        data object Ready : Load
        data object NotFound : Load
    }

    /**
     * Starts at Loading and is changed only by initialize.
     */
    private val load = MutableStateFlow<Load>(Load.Loading)
    /**
     * Stays null until initialize fills it; while it is null, change ignores every edit.
     */
    private val draft = MutableStateFlow<DebtDraft?>(null)
    /**
     * The keypad starts open for new debts and postings, and closed when editing an existing
     * operation.
     */
    private val keypad = MutableStateFlow(editId == null)
    /**
     * Only expandAccounts sets this, to true; nothing here collapses it again.
     */
    private val accountSheet = MutableStateFlow(false)
    /**
     * Set once by initialize; save does nothing while it is null.
     */
    private val today = MutableStateFlow<LocalDate?>(null)

    /**
     * Started eagerly so that initialize, save and selectAccount can read a current value even
     * with no screen subscribed. It stays null until all four sources have emitted at least once.
     */
    private val data = combine(
        accounts.observeAccounts(includeArchived = true),
        operations.observeOperations(),
        categories.observeCategories(includeArchived = true),
        payees.observePayees(),
        ::DebtEntryData,
    ).stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * The inner combine packs load, draft, data and today into an array, at indices 0 to 3,
     * because the typed combine overloads accept at most five flows. The outer combine adds the
     * keypad, the account sheet and the remember flag.
     */
    val state: StateFlow<DebtEntryUiState> = combine(
        combine(load, draft, data, today) { load, draft, data, today ->
            arrayOf<Any?>(load, draft, data, today)
        },
        keypad,
        accountSheet,
        rememberAmount,
    ) { values, keypadVisible, accountSheetVisible, remember ->
        val load = values[0] as Load
        // These casts rely on the array order set by the inner combine above.
        val draft = values[1] as DebtDraft?
        val data = values[2] as DebtEntryData?
        when (load) {
            Load.Loading -> DebtEntryUiState.Loading
            Load.NotFound -> DebtEntryUiState.NotFound
            Load.Ready -> {
                // Guards the window where Ready is set but a source has not yet produced a value.
                if (draft == null || data == null || values[3] == null) {
                    DebtEntryUiState.Loading
                } else {
                    // The post context is built only when rule is set, which happens only in the
                    // Post branch; that is why requireNotNull(post) holds. rule is assigned before
                    // load turns Ready, so the Ready emission already sees it.
                    DebtEntryMapper.ready(
                        draft = draft,
                        data = data,
                        isEdit = editId != null,
                        editId = editId,
                        firstPerson = firstPerson,
                        today = values[3] as LocalDate,
                        keypadVisible = keypadVisible,
                        accountsExpanded = accountSheetVisible,
                        post = rule?.let { rule ->
                            DebtPostContext(
                                rule = rule,
                                occurrenceDate = requireNotNull(post).occurrenceDate,
                                rememberAmount = remember,
                            )
                        },
                    )
                }
            }
        }
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS),
        initialValue = DebtEntryUiState.Loading,
    )

    /**
     * Buffered channels keep one-shot events until the screen collects them, and receiveAsFlow
     * hands each event to a single collector.
     */
    private val messageChannel = Channel<String>(Channel.BUFFERED)
    val messages: Flow<String> = messageChannel.receiveAsFlow()
    private val closedChannel = Channel<Unit>(Channel.BUFFERED)
    /** Сигнал закрыть экран: после сохранения, удаления или конфликта при проведении. */
    val closed: Flow<Unit> = closedChannel.receiveAsFlow()

    /**
     * Blocks a second save or delete while one is running. It is reset only when a save fails with
     * an error other than a posting conflict, so after a success or a delete, later calls do
     * nothing.
     */
    private var busy = false

    init {
        // Runs once per view model; the work is cancelled with viewModelScope.
        viewModelScope.launch { initialize() }
    }

    /** Ждёт справочники и сегодняшнюю дату, затем заполняет черновик по режиму:
     * проведение, редактирование или новый долг. */
    private suspend fun initialize() {
        // Takes one snapshot of the reference data, which is used only to build the initial draft.
        val knownData = data.filterNotNull().first()
        val today = todaySource.observeToday().first()
        this.today.value = today

        when {
            post != null -> {
                val record = recurring.observeRecurringOperation(post.recurringId).first()
                val prepared = record?.let { debtPostDraft(it, today, knownData.accounts) }
                // A missing rule, or a rule that debtPostDraft cannot turn into a draft, both lead
                // to NotFound.
                if (record == null || prepared == null) {
                    load.value = Load.NotFound
                    return
                }
                rule = record
                draft.value = prepared
                load.value = Load.Ready
            }
            editId != null -> {
                val operation = operations.observeOperation(editId).first()
                val details = operation?.details as? OperationDetails.Debt
                // An operation that exists but is not a debt is treated the same as a missing one.
                if (operation == null || details == null) {
                    load.value = Load.NotFound
                    return
                }
                val account = knownData.accounts.find { it.id == details.accountId }
                // Uses the fractional digits of the account's currency, or 2 when the account is
                // no longer listed.
                val digits = account?.currency?.let(CurrencyMinorUnits::of) ?: 2
                // The kind comes only from the stored direction, so an edit starts as GIVE or
                // TAKE, never as RETURN.
                draft.value = DebtDraft(
                    kind = if (details.direction == DebtDirection.GIVEN) DebtEntryKind.GIVE else DebtEntryKind.TAKE,
                    personId = details.counterpartyId,
                    newPersonName = null,
                    accountId = details.accountId,
                    amount = AmountExpression.ofMinor(details.amountMinor, digits),
                    date = operation.date,
                    categoryId = details.categoryId,
                    comment = operation.comment,
                    tagIds = operation.tagIds,
                )
                load.value = Load.Ready
            }
            else -> {
                // The default account may be null, which leaves the new draft without an account.
                val account = EntryDefaults.defaultAccount(knownData.accounts, knownData.operations)
                // The cast holds because neither the post nor the edit branch matched; a New
                // target without a kind starts as GIVE.
                draft.value = DebtDraft(
                    kind = (target as DebtEntryTarget.New).kind ?: DebtEntryKind.GIVE,
                    personId = firstPerson,
                    newPersonName = null,
                    accountId = account?.id,
                    amount = AmountExpression(),
                    date = today,
                    categoryId = null,
                )
                load.value = Load.Ready
            }
        }
    }

    // --- изменение черновика -------------------------------------------------

    fun setSegment(index: Int) = change { draft -> draft.withKind(DebtEntryKind.entries[index]) }

    /** Выбор существующего человека. */
    fun selectPerson(id: PayeeId) = change { it.copy(personId = id, newPersonName = null) }

    /** Новое имя: если человек с таким именем уже есть, выбирается он, иначе имя
     * запоминается и превращается в человека при сохранении. */
    fun addPerson(name: String) {
        // The trimmed name is used both for the lookup and as the stored name.
        val title = name.trim()
        // The lookup is asynchronous, and its result is applied through change once it returns: an
        // existing payee's id is selected, otherwise personId is cleared and the name is kept for
        // save.
        viewModelScope.launch {
            val existing = payees.findByName(title)
            change { draft ->
                if (existing != null) {
                    draft.copy(personId = existing, newPersonName = null)
                } else {
                    draft.copy(personId = null, newPersonName = title)
                }
            }
        }
    }

    /**
     * Reads data.value at call time; when the data or the account is unknown, it falls back to 2
     * digits, as minorDigits does.
     */
    fun selectAccount(id: AccountId) = change { draft ->
        val data = data.value
        val digits = data?.accounts?.find { it.id == id }
            ?.currency
            ?.let(CurrencyMinorUnits::of)
            ?: 2
        // Сумма обрезается до числа дробных разрядов валюты выбранного счёта.
        draft.copy(accountId = id, amount = draft.amount.truncated(digits))
    }

    /**
     * Only affects saving in Post mode, where ruleUpdate reads it.
     */
    fun setRememberAmount(on: Boolean) {
        rememberAmount.value = on
    }

    fun expandAccounts() {
        accountSheet.value = true
    }

    fun selectCategory(id: CategoryId?) = change { it.copy(categoryId = id) }

    fun setDate(date: LocalDate) = change { draft ->
        if (draft.date == date) draft else draft.copy(date = date)
    }

    /**
     * Each key is interpreted with the fractional digits of the account selected at that moment.
     */
    fun onKey(key: KeypadKey) = change { draft ->
        draft.copy(amount = draft.amount.apply(key, minorDigits(draft)))
    }

    fun clearAmount() = change { it.copy(amount = it.amount.cleared()) }

    fun openKeypad() {
        keypad.value = true
    }

    fun closeKeypad() {
        keypad.value = false
    }

    // --- сохранение и удаление ---------------------------------------------

    fun save() {
        // Save is silently ignored until the draft, data and today are loaded, and while a save or
        // delete is running.
        val draft = draft.value ?: return
        val data = data.value ?: return
        val today = today.value ?: return
        if (busy) return
        // Ошибка проверки показывается сообщением, сохранение не начинается.
        val violation = draft.validate(data.accounts)
        // The send runs in a coroutine because Channel.send suspends.
        if (violation != null) {
            viewModelScope.launch { messageChannel.send(violation.text) }
            return
        }
        // busy is set before the launch, so a second tap cannot start another save.
        busy = true

        viewModelScope.launch {
            try {
                // Новое имя превращается в человека из справочника: найденного или созданного.
                val personId = draft.personId
                    ?: resolvePerson(requireNotNull(draft.newPersonName))
                // Отрицательное сальдо с человеком в валюте счёта передаётся в toInput.
                val iOwe = DebtEntryMapper.saldo(data, personId, data.accounts.first { it.id == draft.accountId }.currency, today, editId) < 0L
                // Uses the currency of the draft's account for the balance check; iOwe is true
                // only when the resulting balance is negative.
                val input = draft.toInput(data.accounts, personId, iOwe)
                // The mode decides the write: a posting goes to the recurring repository together
                // with an optional rule update, a new debt is created, and an edit updates editId.
                if (post != null) {
                    recurring.post(
                        id = post.recurringId,
                        occurrenceDate = post.occurrenceDate,
                        operation = input,
                        ruleUpdate = ruleUpdate(input),
                    )
                } else if (editId == null) {
                    operations.create(input)
                } else {
                    operations.update(editId, input)
                }
                // The screen is closed only after the write returns; busy stays true, so no
                // further save starts.
                closedChannel.send(Unit)
            } catch (error: DomainException) {
                // In Post mode a conflict shows "Уже проведена" and closes the screen. Any other
                // error resets busy, so the user can correct the draft and retry.
                if (error is DomainException.Conflict && post != null) {
                    // Конфликт при проведении: повторение уже проведено, экран закрывается.
                    messageChannel.send("Уже проведена")
                    closedChannel.send(Unit)
                } else {
                    busy = false
                    messageChannel.send(saveErrorText(error))
                }
            }
        }
    }

    /**
     * The deletion is handed off by a plain call, and the close signal is sent right away without
     * waiting for any result.
     */
    fun delete() {
        // Удаление доступно только при редактировании.
        val editId = editId ?: return
        if (busy) return
        busy = true
        deletion.delete(editId)
        viewModelScope.launch { closedChannel.send(Unit) }
    }

    // --- внутреннее ----------------------------------------------------------

    /** Обновление правила при проведении: только если включено запоминание суммы
     * и сумма отличается от правила; иначе null. */
    private fun ruleUpdate(input: OperationInput): RecurringOperationInput? {
        // Returns null outside Post mode, when remembering is off, or when debtAmountDiffers
        // reports the same amount. Otherwise it rebuilds the rule's input with only the amounts
        // replaced from the new operation.
        val rule = rule
            ?: return null
        if (!rememberAmount.value) return null
        val newAmount = (input.details as OperationDetails.Debt).amountMinor
        if (!debtAmountDiffers(rule, newAmount)) return null
        val current = rule.toInput()
        return current.copy(details = current.details.withAmountsOf(input.details))
    }

    /**
     * The name is looked up again at save time, so a payee that matches by then is reused instead
     * of created twice.
     */
    private suspend fun resolvePerson(name: String): PayeeId =
        payees.findByName(name) ?: payees.create(name)

    /**
     * The when has no else branch, so it covers every DomainException subtype handled here:
     * NotFound, InvalidInput and Conflict.
     */
    private fun saveErrorText(error: DomainException): String = when (error) {
        is DomainException.NotFound ->
            "Счёт, категория или человек были удалены — выберите заново"
        is DomainException.InvalidInput -> "Проверьте данные долга"
        is DomainException.Conflict -> "Не удалось сохранить долг"
    }

    /** Число дробных разрядов валюты выбранного счёта; 2, пока счёт не найден. */
    private fun minorDigits(current: DebtDraft): Int =
        data.value?.accounts?.find { it.id == current.accountId }
            ?.currency
            ?.let(CurrencyMinorUnits::of)
            ?: 2

    /**
     * Does nothing while the draft is null, so actions that arrive before initialize has finished
     * are dropped.
     */
    private fun change(transform: (DebtDraft) -> DebtDraft) {
        draft.update { it?.let(transform) }
    }
}


/**
 * Keeps state's upstream running for 5 seconds after the last subscriber leaves.
 */
private const val STOP_TIMEOUT_MILLIS = 5_000L
private const val ALREADY_POSTED_MESSAGE = "Уже проведена"
