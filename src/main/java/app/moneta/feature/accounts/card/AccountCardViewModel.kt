/*
 * Builds the account card screen state by merging several repository streams with local UI state
 * into one StateFlow, and handles the card's user actions. The account, all accounts, the day's
 * balances, this account's operations and categories are combined into a base, then joined with
 * the recurring feed and payees, then with budget settings, local state and a converted balance to
 * give the UI state. Actions either change the local flow, which re-emits the state, or launch
 * repository writes whose outcomes go out as one-shot events on three channels. A busy flag lets
 * only one save or archive/restore run at a time.
 */
package app.moneta.feature.accounts.card

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.moneta.core.model.account.Account
import app.moneta.core.model.account.AccountId
import app.moneta.core.model.category.Category
import app.moneta.core.model.common.DomainException
import app.moneta.core.model.common.TodaySource
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.Money
import app.moneta.core.model.operation.OperationFilter
import app.moneta.core.model.payee.Payee
import app.moneta.core.model.recurring.OccurrenceKey
import app.moneta.core.model.recurring.RecurringPlanner
import app.moneta.core.model.repository.AccountRepository
import app.moneta.core.model.repository.CategoryRepository
import app.moneta.core.model.repository.ExchangeRateRepository
import app.moneta.core.model.repository.OperationRepository
import app.moneta.core.model.repository.PayeeRepository
import app.moneta.core.model.repository.RecurringOperationRepository
import app.moneta.core.model.repository.SettingsRepository
import app.moneta.core.rates.Conversion
import app.moneta.core.rates.RateConverter
import app.moneta.core.rates.RatesCalendar
import app.moneta.feature.accounts.logic.AccountErrors
import app.moneta.feature.accounts.logic.AccountForm
import app.moneta.feature.accounts.logic.AccountFormResult
import app.moneta.feature.accounts.logic.cardSubtitle
import app.moneta.feature.accounts.logic.foreignCurrencyBudgetNote
import app.moneta.feature.accounts.logic.toInput
import kotlin.time.Clock
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate

/**
 * The account card: the account with its balance (also converted to the main currency), its operations
 * and planned occurrences, combined with local UI state. Handles skip/unskip of planned occurrences,
 * the budget flag (with a confirmation when the account has operations), editing, archive/restore and delete.
 */
class AccountCardViewModel(
    private val accountId: AccountId,
    private val accounts: AccountRepository,
    private val operations: OperationRepository,
    categories: CategoryRepository,
    settings: SettingsRepository,
    private val exchangeRates: ExchangeRateRepository,
    private val rateConverter: RateConverter,
    private val clock: Clock,
    today: TodaySource,
    planner: RecurringPlanner,
    private val recurring: RecurringOperationRepository,
    payees: PayeeRepository,
) : ViewModel() {

    /**
     * Limits operations to this account; the card stream and requestBudgetFlag both use it, so
     * they count the same operations.
     */
    private val operationFilter = OperationFilter(accountId = accountId)

    /**
     * UI-only state: the history page limit, a pending budget value awaiting confirmation, and the
     * editing flag. Every update re-runs the state combine.
     */
    private val local = MutableStateFlow(CardLocal())

    /**
     * Buffered channels carry one-shot events; with receiveAsFlow each event is received by one
     * collector only.
     */
    private val skippedChannel = Channel<OccurrenceKey>(Channel.BUFFERED)
    private val messageChannel = Channel<String>(Channel.BUFFERED)
    private val closedChannel = Channel<Unit>(Channel.BUFFERED)
    val messages: Flow<String> = messageChannel.receiveAsFlow()
    val skipped: Flow<OccurrenceKey> = skippedChannel.receiveAsFlow()
    val closed: Flow<Unit> = closedChannel.receiveAsFlow()

    /**
     * flatMapLatest restarts the balance query when the day changes, and pairing the day with its
     * balances keeps both from the same emission. combine emits only after every source has
     * emitted once.
     */
    private val base = combine(
        accounts.observeAccount(accountId),
        accounts.observeAccounts(includeArchived = true),
        today.observeToday().flatMapLatest { day ->
            accounts.observeBalances(day).map { balances -> day to balances }
        },
        operations.observeOperations(operationFilter),
        categories.observeCategories(includeArchived = true),
    ) { account, accounts, (day, balances), accountOperations, categories ->
        CardBase(
            account = account,
            accounts = accounts,
            day = day,
            balances = balances.associate { it.accountId to it.balance },
            operations = accountOperations,
            categories = categories,
        )
    }

    /**
     * Adds the expected recurring occurrences and payees to the base.
     */
    private val data = combine(base, planner.observeFeed(), payees.observePayees()) { base, feed, payees ->
        CardData(base, feed, payees)
    }

    /**
     * Null settings fall back to AMD as the main currency here and in state.
     */
    private val budgetSettings = settings.observeBudgetSettings()

    /**
     * Conversion re-runs when the balance or the target currency changes (`distinctUntilChanged`)
     * and whenever the watched exchange rate is written.
     */
    private val convertedBalance: Flow<Money?> = combine(
        data.map { (base) -> base.account?.let { account -> base.balances[account.id] ?: account.startBalance } },
        budgetSettings.map { it?.mainCurrency ?: RatesCalendar.AMD },
    ) { balance, targetCurrency -> balance to targetCurrency }
        .distinctUntilChanged()
        .combine(rateWrites()) { balanceAndTarget, _ -> balanceAndTarget }
        .mapLatest { (balance, targetCurrency) ->
            if (balance == null) null
            else {
                // No conversion is shown when the balance is already in the main currency, or when
                // the converter returns anything but Converted. For example, a USD balance with
                // AMD as main currency is converted at today's rates; an AMD balance gives null.
                // mapLatest cancels a running conversion when new input arrives.
                if (balance.currency == targetCurrency) null
                else {
                    (rateConverter.convert(balance, targetCurrency, RatesCalendar.today(clock)) as? Conversion.Converted)?.result
                }
            }
        }

    /**
     * Starts as Loading. WhileSubscribed keeps the upstream flows alive for five seconds after the
     * last subscriber leaves, so a brief resubscription does not restart every query.
     */
    val state: StateFlow<AccountCardUiState> = combine(
        data, budgetSettings, local, convertedBalance,
    ) { data, settings, local, convertedBalance ->
        val (base, feed, payees) = data
        // A deleted or missing account yields NotFound instead of content.
        val account = base.account ?: return@combine AccountCardUiState.NotFound
        val targetCurrency = settings?.mainCurrency ?: RatesCalendar.AMD
        val today = base.day
        // If the balance map has no entry for the account, the start balance is shown, as in
        // convertedBalance.
        val balance = base.balances[account.id] ?: account.startBalance
        // Only operations dated strictly after today count as future and go to the planned
        // section; an operation dated today goes to history.
        val (future, past) = base.operations.partition { it.date > today }
        // The history page is taken from past operations using the current limit, which loadMore
        // raises.
        val page = firstDays(past, local.limit)
        val accountsById = base.accounts.associateBy(Account::id)
        val categoriesById = base.categories.associateBy(Category::id)
        val subtitle = cardSubtitle(account)
        val hasOperations = base.operations.isNotEmpty()
        val operationItems = AccountOperationsMapper.map(
            page, accountId, accountsById, categoriesById, today,
        )
        // Keeps only occurrences whose rule refers to this account.
        val occurrences = feed.expected.filter { accountId in it.rule.details.accountIds() }
        val payeesById = payees.associateBy(Payee::id)
        val plannedItems = AccountOperationsMapper.planned(
            future, occurrences, account, accountsById, categoriesById, payeesById, today,
        )
        // True while some past operations are still off the page; for example 45 past operations
        // with a 30-item page gives true.
        val hasMore = page.size < past.size
        val note = foreignCurrencyBudgetNote(account, targetCurrency)
        AccountCardUiState.Content(
            account = account,
            balance = balance,
            convertedBalance = convertedBalance,
            subtitle = subtitle,
            hasOperations = hasOperations,
            operations = operationItems,
            planned = plannedItems,
            hasMore = hasMore,
            foreignCurrencyBudgetNote = note,
            confirmBudgetChange = local.confirm,
            editing = local.editing,
            form = AccountForm.of(account),
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(stopTimeoutMillis = STOP_TIMEOUT_MILLIS), AccountCardUiState.Loading)

    /** Emits on every write of the watched exchange rate. */
    private fun rateWrites(): Flow<Unit> =
        exchangeRates.observeRateOnOrBefore(WATCHED_CURRENCY, RatesCalendar.AMD, EARLIEST).map { }

    /** Busy flag: save and archive intents are ignored while one of them is running. */
    private var busy: Boolean = false

    /**
     * busy is checked and set before the coroutine launches, so a second intent in the same frame
     * is dropped. The finally block clears it even when the action throws or is cancelled.
     */
    private fun schedule(action: suspend () -> Unit) {
        if (busy) return
        busy = true
        viewModelScope.launch {
            try {
                action()
            } finally {
                busy = false
            }
        }
    }

    /**
     * Runs an account write, reporting a domain error as a message.
     * Returns the domain error or null if the action succeeded.
     */
    private suspend fun write(action: suspend () -> Unit): DomainException? = try {
        // Success returns null. Only DomainException is caught and turned into a message; other
        // exceptions propagate.
        action()
        null
    } catch (e: DomainException) {
        messageChannel.send(AccountErrors.forSave(e))
        e
    }

    /** Skips a planned occurrence and reports it via [skipped]. */
    fun skip(key: OccurrenceKey) {
        // A conflict gets its own message; any other domain error gets a generic one.
        viewModelScope.launch {
            try {
                recurring.skip(key.recurringOperationId, key.date)
                // The skipped event is sent only after the repository write succeeds.
                skippedChannel.send(key)
            } catch (conflict: DomainException.Conflict) {
                messageChannel.send("Уже проведена")
            } catch (error: DomainException) {
                messageChannel.send("Не удалось пропустить")
            }
        }
    }

    /** Restores a skipped planned occurrence. */
    fun unskip(key: OccurrenceKey) {
        viewModelScope.launch {
            try {
                recurring.unskip(key.recurringOperationId, key.date)
            } catch (error: DomainException) {
                messageChannel.send("Не удалось вернуть")
            }
        }
    }

    /** Expands the operation history by another page. */
    fun loadMore() {
        // Raising the limit re-runs the state combine, which rebuilds the page with more history.
        local.update { it.copy(limit = it.limit + HISTORY_PAGE_SIZE) }
    }

    /**
     * Budget switch: if the account has operations, asks for explicit confirmation first;
     * otherwise writes immediately.
     */
    fun requestBudgetFlag(on: Boolean) {
        viewModelScope.launch {
            // Reads the current account once. It returns if the account is gone or the flag
            // already has the requested value.
            val account = accounts.observeAccount(accountId).first() ?: return@launch
            if (account.inBudget == on) return@launch
            // Uses the same filter as the card, so future operations count too, as they do for
            // hasOperations.
            val hasOperations = operations.observeOperations(operationFilter).first().isNotEmpty()
            if (hasOperations) {
                // Stores the requested value. The state exposes it as confirmBudgetChange, and
                // null means no confirmation is pending.
                local.update { it.copy(confirm = on) }
            } else {
                write { accounts.update(account.id, account.toInput(inBudget = on)) }
            }
        }
    }

    /** Applies the budget flag that was waiting for confirmation. */
    fun confirmBudgetChange() {
        // The pending value is cleared before launching, so a repeated tap finds null and returns.
        val on = local.value.confirm ?: return
        local.update { it.copy(confirm = null) }
        viewModelScope.launch {
            val account = accounts.observeAccount(accountId).first() ?: return@launch
            // Re-reads the account so the write uses its latest stored fields.
            write { accounts.update(account.id, account.toInput(inBudget = on)) }
        }
    }

    fun dismissBudgetChange() {
        local.update { it.copy(confirm = null) }
    }

    /** Starts editing; the form is built from the current account. */
    fun startEdit() {
        // Only the flag changes; the form in the state is rebuilt from the account on every
        // emission.
        local.update { it.copy(editing = true) }
    }

    fun cancelEdit() {
        local.update { it.copy(editing = false) }
    }

    /**
     * Saves edited card fields together with the rate settings and the count-in-savings flag. On
     * success, the card leaves editing mode; on error, it stays in editing mode and the error
     * message is sent.
     */
    fun save(form: AccountForm) {
        // While a save or archive is running, even validation is skipped and no message is sent.
        if (busy) return
        when (val outcome = form.validate()) {
            is AccountFormResult.Invalid -> {
                // Only the first validation error is shown. trySend is used because this code does
                // not run in a coroutine.
                messageChannel.trySend(outcome.errors.first().text)
                return
            }
            is AccountFormResult.Valid -> {
                val input = outcome.input
                schedule {
                    val account = accounts.observeAccount(accountId).first() ?: return@schedule
                    // The budget and archive flags are taken from the stored account, so saving
                    // the form never changes them; they have their own intents.
                    val editable = input.copy(inBudget = account.inBudget, archived = account.archived)
                    val (bank, paymentSystem) = form.rateSettings()
                    // The writes run in order; a DomainException from any of them stops the later
                    // ones and is reported as a save error.
                    val failure = write {
                        accounts.update(account.id, editable)
                        accounts.updateRateSettings(account.id, bank, paymentSystem)
                        val savings = form.savingsOn()
                        // Count-in-savings is written only when it differs from the stored value.
                        if (savings != account.countInSavings) {
                            accounts.updateCountInSavings(account.id, savings)
                        }
                    }
                    // Editing mode ends only on success; after an error the form stays open.
                    if (failure == null) {
                        local.update { it.copy(editing = false) }
                    }
                }
            }
        }
    }

    /**
     * Goes through schedule, so archiving is ignored while a save or another archive runs.
     */
    fun archive() = setArchived(true)

    fun unarchive() = setArchived(false)

    /** Deletes the account and closes the card; failures are reported as messages. */
    fun delete() {
        // Delete does not use the busy flag. The closed event is sent only after a successful
        // delete.
        viewModelScope.launch {
            try {
                accounts.delete(accountId)
                closedChannel.send(Unit)
            } catch (error: DomainException) {
                messageChannel.send(AccountErrors.forDelete(error))
            }
        }
    }

    /** Archives or restores the account. */
    private fun setArchived(archived: Boolean) {
        // Rebuilds the input from the stored account and changes only the archived flag.
        schedule {
            val account = accounts.observeAccount(accountId).first() ?: return@schedule
            write { accounts.update(account.id, account.toInput(archived = archived)) }
        }
    }

    private companion object {
        /**
         * The watched currency and earliest date are used only by rateWrites, as a trigger to
         * re-run the balance conversion.
         */
        const val STOP_TIMEOUT_MILLIS = 5000L
        val WATCHED_CURRENCY = CurrencyCode("USD")
        val EARLIEST: LocalDate = LocalDate(1900, 1, 1)
    }
}
