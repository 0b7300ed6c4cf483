/*
 * Runs the operation entry screen by keeping one EntryDraft in a MutableStateFlow. The draft is
 * built once by initialize for a new entry, an edit or a recurring occurrence, and every user
 * action then rewrites it through change. The screen state combines the load status, the draft,
 * repository data, a day-rate conversion for cross-currency transfers, keypad and accounts-panel
 * flags, the prefill state and the author's name. A separate pipeline in trackPrefill watches the
 * draft's prefill key, waits for it to settle, fetches the amount in the account's currency and
 * writes it back unless the user typed that amount. save and delete each start one repository
 * write, guarded by busy, and either close the screen or send an error message.
 */
package app.moneta.feature.operations.entry

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.moneta.core.designsystem.component.KeypadKey
import app.moneta.core.model.account.Account
import app.moneta.core.model.account.AccountId
import app.moneta.core.model.account.AccountType
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.common.AuthorDirectory
import app.moneta.core.model.common.AuthorId
import app.moneta.core.model.common.DomainException
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.CurrencyMinorUnits
import app.moneta.core.model.money.Money
import app.moneta.core.model.operation.ConversionSource
import app.moneta.core.model.operation.OperationDetails
import app.moneta.core.model.operation.OperationId
import app.moneta.core.model.payee.PayeeId
import app.moneta.core.model.rate.Bank
import app.moneta.core.model.recurring.RecurringOperation
import app.moneta.core.model.recurring.RecurringOperationInput
import app.moneta.core.model.recurring.toInput
import app.moneta.core.model.repository.AccountRepository
import app.moneta.core.model.repository.CategoryRepository
import app.moneta.core.model.repository.OperationRepository
import app.moneta.core.model.repository.PayeeRepository
import app.moneta.core.model.repository.RecurringOperationRepository
import app.moneta.core.model.repository.TagRepository
import app.moneta.core.model.tag.TagId
import app.moneta.core.rates.AmountPrefill
import app.moneta.core.rates.BankRatesRefresher
import app.moneta.core.rates.Conversion
import app.moneta.core.rates.PrefillResult
import app.moneta.core.rates.RateConverter
import app.moneta.core.rates.RatesCalendar
import app.moneta.feature.operations.deletion.OperationDeletion
import app.moneta.feature.operations.entry.debt.DebtEntryTarget
import app.moneta.feature.operations.entry.logic.AmountExpression
import app.moneta.feature.operations.entry.logic.AmountResult
import app.moneta.feature.operations.entry.logic.AmountSlot
import app.moneta.feature.operations.entry.logic.CategoryMode
import app.moneta.feature.operations.entry.logic.CategoryRule
import app.moneta.feature.operations.entry.logic.EntryDefaults
import app.moneta.feature.operations.entry.logic.EntryDraft
import app.moneta.feature.operations.entry.logic.EntryKind
import app.moneta.feature.operations.entry.logic.EntryResult
import app.moneta.feature.operations.entry.logic.PostChange
import app.moneta.feature.operations.entry.logic.postChange
import app.moneta.feature.operations.entry.logic.postDraft
import app.moneta.feature.operations.entry.logic.withAmountsOf
import app.moneta.feature.operations.entry.logic.PrefillKey
import app.moneta.feature.operations.entry.logic.PrefillState
import app.moneta.feature.operations.picker.PayeePick

import java.util.concurrent.CancellationException

import kotlin.time.Clock

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.minus

/**
 * Drives the operation entry screen: a new operation, an edit of a saved one, or the posting
 * of a recurring operation's occurrence.
 */
class EntryViewModel(
    private val target: EntryTarget,
    private val operations: OperationRepository,
    private val recurring: RecurringOperationRepository,
    accounts: AccountRepository,
    categories: CategoryRepository,
    payees: PayeeRepository,
    tags: TagRepository,
    private val rateConverter: RateConverter,
    private val clock: Clock,
    private val deletion: OperationDeletion,
    private val amountPrefill: AmountPrefill,
    private val bankRatesRefresher: BankRatesRefresher,
    authors: AuthorDirectory = AuthorDirectory.None,
) : ViewModel() {
    /**
     * Set while a save or delete is in flight, so a repeated tap can't write twice.
     */
    private var busy = false
    /**
     * Set only when the loaded operation or rule is a debt. state reads it with requireNotNull
     * under Load.Debt, so it must be assigned before load becomes Debt, which is the order
     * initialize uses.
     */
    private var debtTarget: DebtEntryTarget? = null
    // Payee of the loaded income, restored when the entry is switched back to income.
    private var loadedIncomePayee: PayeeId? = null
    /**
     * Set only for a Post target whose rule yields a draft. state uses it to build PostContext,
     * and it must be non-null before ruleUpdate can return anything.
     */
    private var rule: RecurringOperation? = null

    /**
     * Null for New and Post targets. It decides isEdit, whether the keypad starts open, and
     * whether delete does anything.
     */
    private val editId: OperationId? = (target as? EntryTarget.Edit)?.id
    private val post: EntryTarget.Post? = target as? EntryTarget.Post
    /**
     * Read only at save time by ruleUpdate, so turning it on or off changes nothing until save.
     */
    private val rememberAmount = MutableStateFlow(false)
    /**
     * Buffered so a send from viewModelScope usually returns at once. receiveAsFlow hands each
     * message to one collector only.
     */
    private val messageChannel = Channel<String>(Channel.BUFFERED)
    private val closedChannel = Channel<Unit>(Channel.BUFFERED)
    /**
     * Starts as Loading, and initialize moves it exactly once to Ready, NotFound or Debt.
     */
    private val load = MutableStateFlow<Load>(Load.Loading)
    /**
     * Null until initialize fills it. change ignores user actions while it is null.
     */
    private val draft = MutableStateFlow<EntryDraft?>(null)
    // The keypad opens for a new entry and stays closed when editing.
    private val keypad = MutableStateFlow(editId == null)
    /** Lifecycle of the account-amount prefill for a foreign-currency entry. */
    private val prefillState = MutableStateFlow<PrefillState>(PrefillState.Idle)
    // Bumped after a bank-rate refresh, so the prefill is requested again for the same key.
    private val refreshTick = MutableStateFlow(0)
    /**
     * Only ever set to true, so the accounts panel stays expanded for the rest of the screen's
     * life.
     */
    private val accountsExpanded = MutableStateFlow(false)
    // Banks already asked for a refresh: each one is asked at most once per screen.
    private val refreshedBanks = mutableSetOf<Bank>()

    /**
     * Nested Triples are needed because the typed combine overloads take at most five flows. Eager
     * sharing lets initialize await the first value. combine emits only after all six sources have
     * emitted, so data stays null until then. The balances date is today() as it was when this
     * view model was built.
     */
    private val data: StateFlow<EntryData?> =
        combine(
            combine(accounts.observeAccounts(includeArchived = true), operations.observeOperations(), categories.observeCategories(includeArchived = true), ::Triple),
            combine(payees.observePayees(), tags.observeTags(includeArchived = true), accounts.observeBalances(today()), ::Triple),
        ) { a, b -> EntryData(a.first, a.second, a.third, b.first, b.second, b.third.associate { it.accountId to it.balance }) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * The amount of a transfer between accounts in different currencies, converted at the
     * entry's date; null when there is nothing to convert or no usable rate.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    private val dayConverted: Flow<Money?> =
        combine(draft, data) { current, loaded ->
            if (current != null && loaded != null) conversionKey(current, loaded) else null
        }.distinctUntilChanged()
            .mapLatest { key ->
                key ?: return@mapLatest null
                // distinctUntilChanged above skips reconversion when a draft edit leaves the key
                // unchanged. mapLatest cancels a conversion still running when the key moves. Any
                // result other than Conversion.Converted shows no converted amount.
                try {
                    (rateConverter.convert(key.amount, key.target, key.date) as? Conversion.Converted)?.result
                } catch (_: ArithmeticException) {
                    // An ArithmeticException from the converter hides the converted amount instead
                    // of failing the flow.
                    null
                }
            }

    /**
     * Filled only when an existing operation is edited. The author name shown on screen is looked
     * up from it.
     */
    private val authorId = MutableStateFlow<AuthorId?>(null)

    /**
     * The five-flow Snapshot is nested because of the combine arity limit. WhileSubscribed(5_000)
     * keeps the upstream alive for five seconds after the last subscriber leaves. The author name
     * is copied only onto Ready states.
     */
    val state: StateFlow<EntryUiState> =
        combine(
            combine(load, draft, data, dayConverted, keypad) { loadState, current, loaded, converted, keypadVisible ->
                Snapshot(loadState, current, loaded, converted, keypadVisible)
            },
            prefillState,
            accountsExpanded,
            rememberAmount,
        ) { snapshot, prefill, accountsExpanded, remember ->
            val (loadState, current, loaded, converted, keypadVisible) = snapshot
            when (loadState) {
                Load.Loading -> EntryUiState.Loading
                Load.NotFound -> EntryUiState.NotFound
                // Safe only because initialize assigns debtTarget before it sets Load.Debt.
                Load.Debt -> EntryUiState.Debt(requireNotNull(debtTarget))
                // Ready with a missing draft or missing data falls back to Loading instead of
                // rendering a half-built form.
                Load.Ready -> if (current != null && loaded != null) {
                    // The post argument is non-null only for a post, and then post is non-null too,
                    // which is what requireNotNull relies on.
                    EntryUiMapper.ready(
                        draft = current,
                        data = loaded,
                        isEdit = editId != null,
                        dayConverted = converted,
                        today = today(),
                        keypadVisible = keypadVisible,
                        prefill = prefill,
                        accountsExpanded = accountsExpanded,
                        post = rule?.let { PostContext(it, requireNotNull(post).occurrenceDate, remember) },
                    )
                } else {
                    EntryUiState.Loading
                }
            }
        }
            .combine(combine(authorId, authors.observeNames()) { id, names -> id?.let { names[it] } }) { uiState, authorName ->
                if (uiState is EntryUiState.Ready) uiState.copy(author = authorName) else uiState
            }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS), EntryUiState.Loading)

    /**
     * Error and hint texts for the screen to show, one delivery each.
     */
    val messages: Flow<String> = messageChannel.receiveAsFlow()
    /**
     * Emits once when a save or delete finishes and the screen should close.
     */
    val closed: Flow<Unit> = closedChannel.receiveAsFlow()

    /**
     * Property initializers and init blocks run in textual order. The flows used by initialize and
     * trackPrefill are declared above this block, so they already exist when it runs.
     */
    init {
        viewModelScope.launch { initialize() }

        trackPrefill()
    }

    private suspend fun initialize() {
        // Suspends until every repository flow has emitted once. The draft is then built from one
        // consistent snapshot.
        val loaded = data.filterNotNull().first()
        if (post != null) {
            // A post starts from the rule's snapshot; a rule deleted meanwhile resolves to NotFound.
            val newRule = recurring.observeRecurringOperation(post.recurringId).first()
            if (newRule?.details is OperationDetails.Debt) {
                debtTarget = DebtEntryTarget.Post(post.recurringId, post.occurrenceDate)
                load.value = Load.Debt
                return
            }
            // postDraft can return null, for example when the rule cannot be turned into a draft
            // with the current accounts. Both null cases go to NotFound.
            val entry = newRule?.let { postDraft(it, today(), loaded.accounts) }
            if (newRule != null && entry != null) {
                rule = newRule
                draft.value = entry
                load.value = Load.Ready
            } else {
                load.value = Load.NotFound
            }
            return
        }
        // A fresh entry starts on the default account and the default expense category.
        val editId = editId
        if (editId == null) {
            // Both defaults are picked from the account list and the operation history. With no
            // accounts, accountId stays null.
            val defaultAccount = EntryDefaults.defaultAccount(loaded.accounts, loaded.operations)
            val categoryId = EntryDefaults.defaultCategory(loaded.categories, loaded.operations, CategoryMode.Expense)
            draft.value =
                EntryDraft.empty(
                    date = today(),
                    accountId = defaultAccount?.id,
                    categoryId = categoryId,
                )
            load.value = Load.Ready
            return
        }
        // Reads the saved operation once. Later changes to it do not reach the open form.
        val saved = operations.observeOperation(editId).first()
        if (saved == null) {
            load.value = Load.NotFound
            return
        }
        // Debt operations are edited on a separate screen, so only the debt target is recorded.
        if (saved.details is OperationDetails.Debt) {
            debtTarget = DebtEntryTarget.Edit(editId)
            load.value = Load.Debt
            return
        }
        // Set before the draft is checked, so the name is known even if fromOperation then fails.
        authorId.value = saved.meta.authorId
        val entry = EntryDraft.fromOperation(saved, loaded.accounts)
        if (entry != null) {
            // Remembered only for income, so switching the kind away and back restores the payee.
            loadedIncomePayee = if (entry.kind == EntryKind.Income) entry.payeeId else null
            draft.value = entry
            load.value = Load.Ready
        } else {
            load.value = Load.NotFound
        }
    }

    /**
     * On a post the kind is fixed, and choosing the current kind again is a no-op. Example: an
     * expense typed in a foreign currency that is switched to a transfer loses its form currency
     * and account amount through withoutCurrency.
     */
    fun setKind(kind: EntryKind) = change { current, loaded ->
        if (current.kind == kind || post != null) return@change current // the kind is fixed on a post
        // A kind switch always reopens the main amount.
        val reopened = current.copy(kind = kind, focusedField = AmountSlot.From)
        val named =
            if (kind == EntryKind.Income) reopened.copy(payeeId = loadedIncomePayee) else reopened
        // A transfer has no form currency; other kinds keep a manually typed account amount
        // and otherwise ask for a fresh rate.
        val priced =
            if (current.currency != null) {
                when {
                    // A transfer converts between its two accounts, so the form currency and the
                    // prefilled account amount are dropped.
                    kind == EntryKind.Transfer -> named.withoutCurrency()
                    // Only pristine is cleared, which keeps the typed account amount while still
                    // marking the draft as touched.
                    current.accountAmountManual -> named.copy(pristine = false)
                    else -> named.withFreshRate()
                }
            } else {
                named
            }
        val source = accountOf(current.accountId, loaded)
        val reset =
            if (kind == EntryKind.Transfer && source != null && (current.toAccountId == null || current.toAccountId == source.id)) {
                val target = EntryDefaults.defaultTransferTarget(source, loaded.accounts, loaded.operations)
                priced.copy(toAccountId = target?.id)
            } else {
                priced
            }
        // fitted trims the amounts to the digits of their currencies. reconciled replaces the
        // category when the new kind changes the category mode.
        reset.fitted(loaded).reconciled(current, loaded)
    }

    /**
     * The slot decides which amount the key edits and how many decimals it may have. Example: if
     * the form currency has 0 minor units and the account has 2, the From slot takes whole numbers
     * and the To slot takes two decimals.
     */
    fun onKey(key: KeypadKey) = change { current, loaded ->
        val slot = effectiveSlot(current, loaded)
        val digits = minorDigits(current, loaded, slot)
        if (slot == AmountSlot.From) {
            // Any key marks the draft as no longer pristine, which lets the prefill and
            // stale-amount rules act.
            current.copy(amount = current.amount.apply(key, digits), pristine = false)
        } else {
            // Typing into the second amount of a foreign entry marks the account amount as manual,
            // so later prefill results no longer overwrite it. For a cross-currency transfer the
            // flags stay as they are.
            current
                .copy(toAmount = current.toAmount.apply(key, digits))
                .withTypedAccountAmount(current, loaded)
        }
    }

    /**
     * Uses the same slot choice as onKey, so clearing and typing always affect the same amount.
     */
    fun clearAmount() = change { current, loaded ->
        val slot = effectiveSlot(current, loaded)
        if (slot == AmountSlot.From) {
            current.copy(amount = current.amount.cleared(), pristine = false)
        } else {
            current
                .copy(toAmount = current.toAmount.cleared())
                .withTypedAccountAmount(current, loaded)
        }
    }

    /**
     * There is no matching collapse action.
     */
    fun expandAccounts() {
        accountsExpanded.value = true
    }

    /**
     * Focusing the comment field hides the keypad, which would otherwise sit next to the IME.
     */
    fun onCommentFocus(focused: Boolean) {
        if (focused) keypad.value = false
    }

    fun openKeypad() {
        keypad.value = true
    }

    fun closeKeypad() {
        keypad.value = false
    }

    /**
     * The keypad opens even when the draft is not loaded yet. The focus change itself is dropped
     * in that case by change.
     */
    fun focus(slot: AmountSlot) {
        keypad.value = true
        change { current, _ -> current.copy(focusedField = slot) }
    }

    /**
     * Picking the current account again does nothing. The foreign-currency handling and the
     * transfer-destination fix both compare against the draft as it was before the switch.
     */
    fun selectAccount(id: AccountId) = change { current, loaded ->
        if (current.accountId == id) return@change current
        val accounts = loaded.accounts
        val next = accounts.firstOrNull { it.id == id }
        var updated = current.copy(accountId = id)
        if (isForeign(current, loaded)) {
            val previous = accountOf(current.accountId, loaded)
            // A card in another currency keeps the foreign amount and needs a fresh rate;
            // any other account drops the form currency.
            val keepsPeer = next != null && next.type == AccountType.CARD && (current.currency == null || next.currency != current.currency)
            // Example: an entry typed in currency X on an account in Y that moves to a card in Z
            // keeps the X amount and only asks for a new rate.
            if (keepsPeer) {
                updated = updated.withFreshRate()
            } else {
                // Moving to an account in the previous account's currency keeps the amount
                // already typed in that currency.
                val sameCurrency = next != null && next.type !== AccountType.CARD && previous?.currency == next.currency
                updated = updated.withoutCurrency()
                if (sameCurrency) updated = updated.copy(amount = current.toAmount)
            }
        }
        // If the new source is the current destination, the destination is replaced so the
        // transfer never points at one account twice.
        if (current.kind == EntryKind.Transfer && next != null && current.toAccountId == id) {
            val target = EntryDefaults.defaultTransferTarget(next, accounts, loaded.operations)
            updated = updated.copy(toAccountId = target?.id)
        }
        updated.fitted(loaded).reconciled(current, loaded)
    }

    fun selectToAccount(id: AccountId) = change { current, loaded ->
        if (current.toAccountId == id || current.accountId == id) return@change current
        current.copy(toAccountId = id).fitted(loaded).reconciled(current, loaded)
    }

    /**
     * The accounts swap for any kind. Only a cross-currency transfer also swaps the two amounts,
     * so each amount stays in its own account's currency.
     */
    fun swapAccounts() = change { current, loaded ->
        var updated = current.copy(accountId = current.toAccountId, toAccountId = current.accountId)
        if (isFx(current, loaded)) updated = updated.copy(amount = current.toAmount, toAmount = current.amount)
        updated.fitted(loaded).reconciled(current, loaded)
    }

    /**
     * Switches the form currency. The account's own currency drops the conversion, any other
     * one asks for a fresh rate. Transfers have no form currency.
     */
    fun selectCurrency(code: CurrencyCode) = change { current, loaded ->
        val account = accountOf(current.accountId, loaded) ?: return@change current
        // Picking the currency that is already in effect, or any currency on a transfer, is a
        // no-op. A null form currency counts as the account's currency.
        if (current.kind == EntryKind.Transfer || (current.currency ?: account.currency) == code) {
            return@change current
        }
        // Going back to the account's currency drops the foreign amount pair entirely. Any other
        // currency keeps the typed amount and asks for a new rate.
        val updated =
            if (code == account.currency) {
                current.withoutCurrency()
            } else {
                current.copy(currency = code).withFreshRate()
            }
        // Only the amounts are refitted. The category is not reconciled, because the currency does
        // not change the category mode.
        updated.copy(focusedField = AmountSlot.From).fitted(loaded)
    }

    /**
     * Restores the account amount from the prefill that is ready for the current pair.
     */
    fun resetAccountAmount() = change { current, loaded ->
        val ready = prefillState.value as? PrefillState.Ready ?: return@change current
        // A prefill computed for an earlier pair is never restored onto the current one.
        if (PrefillKey.of(current, accountOf(current.accountId, loaded)) != ready.key) return@change current
        // The prefill amount is rebuilt with the account currency's digits, or with 2 when the
        // account is missing.
        val digits = accountOf(current.accountId, loaded)?.let { CurrencyMinorUnits.of(it.currency) } ?: 2
        val restored = AmountExpression.ofMinor(ready.prefill.amount.amountMinor, digits, padFraction = true)
        // Clearing accountAmountManual lets later prefill results replace the amount again.
        current.copy(toAmount = restored, focusedField = AmountSlot.From, accountAmountManual = false, conversionSource = ready.prefill.source)
    }

    /**
     * Null clears the category. The manual flag is still set, so the choice counts as the user's.
     */
    fun selectCategory(id: CategoryId?) = change { current, _ ->
        current.copy(categoryId = id, categoryTouched = true)
    }

    fun applyPayee(pick: PayeePick) = change { current, loaded ->
        var updated = current.copy(payeeId = pick.id)
        // The payee's category is applied too, if it fits the entry's kind.
        val carried = pick.categoryId?.let { carried -> loaded.categories.firstOrNull { it.id == carried } }
        // The payee is always set. Its category is taken only if it exists and CategoryRule allows
        // it for the entry's current mode.
        if (carried != null && CategoryRule.allows(modeOf(current, loaded), carried)) {
            updated = updated.copy(categoryId = carried.id, categoryTouched = true)
        }
        updated
    }

    fun clearPayee() = change { current, _ -> current.copy(payeeId = null) }

    fun setTags(tagIds: Set<TagId>) = change { current, _ -> current.copy(tagIds = tagIds) }

    fun setComment(comment: String) = change { current, _ -> current.copy(comment = comment) }

    fun setRememberAmount(on: Boolean) {
        rememberAmount.value = on
    }

    /**
     * Choosing the same date changes nothing. A new date clears pristine and can change the
     * prefill key, which drops an automatic account amount.
     */
    fun setDate(date: LocalDate) = change { current, _ ->
        if (current.date == date) return@change current
        current.copy(date = date, pristine = false)
    }

    /**
     * The order matters here. Nothing happens before load or while busy, an outstanding rate is
     * reported before validation, and busy is set only once a valid input is about to be written.
     */
    fun save() {
        val current = draft.value ?: return
        val loaded = data.value ?: return
        if (busy) return
        if (isRateOutstanding(current, loaded)) {
            // The account amount is still being prefilled: saving now would store no conversion.
            viewModelScope.launch {
                // Only a hint is sent. busy stays false, so the user can tap save again once the
                // rate arrives.
                messageChannel.send("Ищем курс — подождите или введите сумму в валюте счёта")
            }
            return
        }
        // An invalid draft only sends its error text and never sets busy.
        val result = current.toInput(loaded.accounts, isEdit = editId != null)
        when (result) {
            is EntryResult.Invalid -> viewModelScope.launch { messageChannel.send(result.error.text) }
            is EntryResult.Valid -> run(::saveErrorText) {
                // A post also hands over the rule template update, if there is one, so the
                // occurrence and the rule change are written by the same call.
                when (target) {
                    EntryTarget.New -> operations.create(result.input)
                    is EntryTarget.Edit -> operations.update(target.id, result.input)
                    is EntryTarget.Post ->
                        recurring.post(
                            target.recurringId,
                            target.occurrenceDate,
                            result.input,
                            ruleUpdate(current, loaded),
                        )
                }
            }
        }
    }

    /**
     * With "remember the amount" on, the posted amounts become the rule's new template.
     * Identical amounts write nothing.
     */
    private fun ruleUpdate(current: EntryDraft, loaded: EntryData): RecurringOperationInput? {
        // Returns null in four cases: there is no rule, remember is off, the posted amounts match
        // the rule, or the draft does not validate. A null means the rule is left as it is.
        val rule = rule ?: return null
        if (!rememberAmount.value) return null
        if (postChange(current, loaded.accounts, rule) !is PostChange.Differs) return null
        val posted = (current.toInput(loaded.accounts) as? EntryResult.Valid)?.input?.details ?: return null
        // Only the amounts of the rule's details are replaced from the posted input. All other
        // rule fields come from the rule's own input.
        return rule
            .toInput()
            .let { it.copy(details = it.details.withAmountsOf(posted)) }
    }

    /**
     * busy is set and never cleared, because the screen closes right after the deletion is
     * started.
     */
    fun delete() {
        val id = editId ?: return // only a saved operation can be deleted
        if (busy) return
        busy = true
        deletion.delete(id)
        viewModelScope.launch { closedChannel.send(Unit) }
    }

    /**
     * busy stays set after a successful action because the screen closes. Only a DomainException
     * clears it and turns the error into a message through failure.
     */
    private fun run(failure: (DomainException) -> String, action: suspend () -> Unit) {
        busy = true
        viewModelScope.launch {
            try {
                action()
                closedChannel.send(Unit)
            } catch (e: DomainException) {
                busy = false
                messageChannel.send(failure(e))
            }
        }
    }

    /**
     * A NotFound on a post names the rule too, because the rule itself may have been deleted while
     * the screen was open.
     */
    private fun saveErrorText(error: DomainException): String =
        when (error) {
            is DomainException.NotFound ->
                if (post != null) {
                    "Правило, счёт или категория были удалены — откройте заново"
                } else {
                    "Счёт, категория или метка были удалены — выберите заново"
                }
            is DomainException.InvalidInput -> "Проверьте суммы перевода"
            is DomainException.Conflict -> "Не удалось сохранить операцию"
        }

    /**
     * Every user edit goes through here, with the same loaded data for the transform and the
     * stale-amount check. MutableStateFlow.update may run the lambda more than once under
     * contention, so transforms must only build copies. Before data or the draft exist, nothing
     * happens.
     */
    private fun change(transform: (EntryDraft, EntryData) -> EntryDraft) {
        val loaded = data.value ?: return
        draft.update { current ->
            current?.let { transform(it, loaded).withoutStaleAccountAmount(it, loaded) }
        }
    }

    /**
     * An imported conversion becomes manual once the entry is edited; an automatic account
     * amount is dropped when the prefill pair it belonged to changes.
     */
    private fun EntryDraft.withoutStaleAccountAmount(old: EntryDraft, loaded: EntryData): EntryDraft {
        // The first edit of an untouched imported entry turns its conversion source into MANUAL
        // and returns at once. On that same change, the stale-amount check below is skipped.
        if (old.pristine && !pristine && conversionSource == ConversionSource.IMPORT) {
            return copy(conversionSource = ConversionSource.MANUAL)
        }
        // Only an automatic account amount on a touched foreign entry is checked. Example:
        // changing the date changes the key, so the old account amount is cleared, and
        // trackPrefill then fetches a new one.
        if (!accountAmountManual && !pristine && isForeign(this, loaded)) {
            val key = PrefillKey.of(old, accountOf(old.accountId, loaded))
            if (PrefillKey.of(this, accountOf(accountId, loaded)) != key) {
                return copy(toAmount = AmountExpression(), conversionSource = null)
            }
        }
        return this
    }

    /**
     * Save is blocked while an automatic account amount is expected for the current key but no
     * keyed result has arrived for it. Missing and Failed results for the current key count as
     * settled, and toInput then decides validity.
     */
    private fun isRateOutstanding(current: EntryDraft, loaded: EntryData): Boolean {
        if (isForeign(current, loaded) && !current.accountAmountManual && !current.pristine) {
            val key = PrefillKey.of(current, accountOf(current.accountId, loaded)) ?: return false
            val keyed = prefillState.value as? PrefillState.Keyed
            return keyed == null || keyed is PrefillState.Loading || keyed.key != key
        }
        return false
    }

    /**
     * The date comes from RatesCalendar with the injected clock, so rates and defaults share one
     * notion of today.
     */
    private fun today(): LocalDate = RatesCalendar.today(clock)

    private fun accountOf(id: AccountId?, loaded: EntryData): Account? =
        loaded.accounts.firstOrNull { it.id == id }

    /**
     * The mode depends on the kind and on both accounts, so an account change can switch it too.
     */
    private fun modeOf(current: EntryDraft, loaded: EntryData): CategoryMode =
        CategoryRule.modeFor(
            current.kind,
            accountOf(current.accountId, loaded),
            accountOf(current.toAccountId, loaded),
        )

    /** A transfer between accounts in different currencies. */
    private fun isFx(current: EntryDraft, loaded: EntryData): Boolean {
        // A missing account on either side means the transfer is not treated as cross-currency.
        if (current.kind != EntryKind.Transfer) return false
        val source = accountOf(current.accountId, loaded)
        val destination = accountOf(current.toAccountId, loaded)
        return source != null && destination != null && source.currency != destination.currency
    }

    /** The entry is typed in a currency other than its account's. */
    private fun isForeign(current: EntryDraft, loaded: EntryData): Boolean =
        PrefillKey.foreignCurrency(current, accountOf(current.accountId, loaded)) != null

    /**
     * For a plain same-currency entry the keypad always edits the main amount, even if
     * focusedField says otherwise.
     */
    private fun effectiveSlot(current: EntryDraft, loaded: EntryData): AmountSlot {
        if (!isFx(current, loaded) && !isForeign(current, loaded)) return AmountSlot.From
        return current.focusedField
    }

    /**
     * A foreign entry types From in the form currency and To in the account currency. Otherwise
     * From uses the source account's currency and To the destination's. A missing currency falls
     * back to 2 digits.
     */
    private fun minorDigits(current: EntryDraft, loaded: EntryData, slot: AmountSlot): Int {
        if (isForeign(current, loaded)) {
            val currency =
                if (slot == AmountSlot.From) {
                    current.currency
                } else {
                    accountOf(current.accountId, loaded)?.currency
                }
            return if (currency != null) CurrencyMinorUnits.of(currency) else 2
        }
        val account = accountOf(if (slot == AmountSlot.From) current.accountId else current.toAccountId, loaded)
        return if (account != null) CurrencyMinorUnits.of(account.currency) else 2
    }

    /** Truncates both amounts to the minor units of the currencies they are typed in. */
    private fun EntryDraft.fitted(loaded: EntryData): EntryDraft {
        // A missing source account falls back to 2 digits.
        val account = accountOf(accountId, loaded)
        val digits = if (account != null) CurrencyMinorUnits.of(account.currency) else 2
        val foreign = PrefillKey.foreignCurrency(this, accountOf(accountId, loaded))
        // In a foreign entry the main amount is in the form currency and the second amount is in
        // the account's currency.
        if (foreign != null) {
            return copy(
                amount = amount.truncated(CurrencyMinorUnits.of(foreign)),
                toAmount = toAmount.truncated(digits),
            )
        }
        // Otherwise the second amount belongs to the destination account, with 2 digits when there
        // is none.
        val destination = accountOf(toAccountId, loaded)
        return copy(
            amount = amount.truncated(digits),
            toAmount = toAmount.truncated(if (destination != null) CurrencyMinorUnits.of(destination.currency) else 2),
        )
    }

    /**
     * Empties the account amount along with the currency, so no conversion from the old pair
     * survives.
     */
    private fun EntryDraft.withoutCurrency(): EntryDraft =
        copy(
            toAmount = AmountExpression(),
            currency = null,
            accountAmountManual = false,
            conversionSource = null,
            pristine = false,
        )

    /**
     * Keeps the typed account amount. withoutStaleAccountAmount clears it if the prefill key
     * changed, and trackPrefill then supplies a new one.
     */
    private fun EntryDraft.withFreshRate(): EntryDraft =
        copy(accountAmountManual = false, conversionSource = null, pristine = false)

    /**
     * Foreignness is checked on the draft before the edit, so an amount typed into a foreign pair
     * is marked manual.
     */
    private fun EntryDraft.withTypedAccountAmount(old: EntryDraft, loaded: EntryData): EntryDraft {
        if (isForeign(old, loaded)) {
            return copy(accountAmountManual = true, conversionSource = ConversionSource.MANUAL, pristine = false)
        }
        return this
    }

    /**
     * Requests the account amount for a foreign-currency entry whenever its pair settles.
     */
    @OptIn(FlowPreview::class, ExperimentalCoroutinesApi::class)
    private fun trackPrefill() {
        // The request includes refreshTick, so a bank refresh re-requests the same key. onEach
        // sets Loading before the debounce, so save is blocked while the key settles. Keys
        // changing three times 100 ms apart cause one fetch, 400 ms after the last change.
        // mapLatest cancels a fetch whose key has moved on, and a null request produces nothing.
        viewModelScope.launch {
            combine(draft, data, refreshTick) { current, loaded, tick ->
                if (current == null || loaded == null) return@combine null
                PrefillKey.of(current, accountOf(current.accountId, loaded))?.let { PrefillRequest(it, tick) }
            }.distinctUntilChanged()
                .onEach { onPrefillRequest(it) }
                .debounce(PREFILL_DEBOUNCE_MILLIS)
                .mapLatest { request -> request?.let { fetchPrefill(it.key) } }
                .collect { result -> if (result != null) onPrefillResult(result) }
        }
    }

    /**
     * A non-null key only marks the state as Loading for that key. The actual fetch comes after
     * the debounce.
     */
    private fun onPrefillRequest(request: PrefillRequest?) {
        if (request != null) {
            prefillState.value = PrefillState.Loading(request.key)
            return
        }
        // With no key, an automatic account amount that still holds a value or a source is
        // emptied. Manual and untouched drafts keep theirs.
        prefillState.value = PrefillState.Idle
        val loaded = data.value ?: return
        // No pair to prefill for: an automatic account amount is dropped.
        draft.update { current ->
            if (current != null && isForeign(current, loaded) && !current.accountAmountManual && !current.pristine &&
                (current.toAmount != AmountExpression() || current.conversionSource != null)
            ) {
                current.copy(toAmount = AmountExpression(), conversionSource = null)
            } else {
                current
            }
        }
    }

    /**
     * CancellationException is rethrown so that mapLatest can cancel an outdated fetch. Any other
     * failure becomes Failed for that key instead of ending the pipeline.
     */
    private suspend fun fetchPrefill(key: PrefillKey): PrefillState.Keyed =
        try {
            when (val result = amountPrefill.prefill(key.accountId, key.original, key.date, key.direction)) {
                is PrefillResult.Ready -> PrefillState.Ready(key, result.prefill)
                is PrefillResult.MissingRate -> PrefillState.Missing(key, result.currency, result.date)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            PrefillState.Failed(key)
        }

    /**
     * The key is checked against the draft both here and again inside update. A draft that moved
     * on in between is therefore never overwritten with another pair's amount.
     */
    private fun onPrefillResult(result: PrefillState.Keyed) {
        val loaded = data.value ?: return
        val current = draft.value ?: return
        // A result for a pair the draft has already left is dropped.
        if (PrefillKey.of(current, accountOf(current.accountId, loaded)) != result.key) return
        // The state is stored only for the current pair, which is what isRateOutstanding and
        // resetAccountAmount compare against.
        prefillState.value = result
        if (result is PrefillState.Ready) refreshBankRatesIfMissing(result, loaded)
        // Only an automatic account amount is overwritten; a manual one stays.
        draft.update { value ->
            if (value != null && PrefillKey.of(value, accountOf(value.accountId, loaded)) == result.key &&
                !value.accountAmountManual && !value.pristine
            ) {
                // A ready prefill fills the account amount with its own currency's digits and
                // records where the rate came from.
                if (result is PrefillState.Ready) {
                    value.copy(
                        toAmount = AmountExpression.ofMinor(
                            result.prefill.amount.amountMinor,
                            CurrencyMinorUnits.of(result.prefill.amount.currency),
                            padFraction = true,
                        ),
                        conversionSource = result.prefill.source,
                    )
                } else {
                    // A missing rate or a failed fetch empties the automatic account amount, so
                    // the user has to type it.
                    value.copy(toAmount = AmountExpression(), conversionSource = null)
                }
            } else {
                value
            }
        }
    }

    /**
     * A prefill for today or yesterday that came without the account's bank rate asks that
     * bank for fresh rates once, then requests the prefill again.
     */
    private fun refreshBankRatesIfMissing(result: PrefillState.Ready, loaded: EntryData) {
        // Needs the account and its rateBank. Accounts without a bank never trigger a refresh.
        val account = accountOf(result.key.accountId, loaded) ?: return
        val bank = account.rateBank ?: return
        // Recent means yesterday or later. If today is the 10th, keys dated the 9th or later
        // qualify and keys dated the 8th do not.
        val recent = result.key.date >= today().minus(DatePeriod(days = 1))
        // refreshedBanks.add returns false for a bank already asked, so each bank is refreshed at
        // most once per screen, even if that refresh failed.
        if (result.prefill.bank == null && recent && refreshedBanks.add(bank)) {
            viewModelScope.launch {
                try {
                    bankRatesRefresher.refreshIfStale()
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    return@launch
                }
                // Bumping the tick makes trackPrefill emit a new request for the unchanged key,
                // which fetches the prefill again with the refreshed rates.
                refreshTick.update { it + 1 }
            }
        }
    }

    /** A change of category mode replaces the category with the new mode's default. */
    private fun EntryDraft.reconciled(old: EntryDraft, loaded: EntryData): EntryDraft {
        // An unchanged mode keeps the category, even a manual one. A changed mode replaces it with
        // the new mode's default and clears categoryTouched.
        val mode = modeOf(this, loaded)
        if (modeOf(old, loaded) == mode) return this
        return copy(
            categoryId = EntryDefaults.defaultCategory(loaded.categories, loaded.operations, mode),
            categoryTouched = false,
        )
    }

    /**
     * Only a cross-currency transfer with both accounts present and a main amount that evaluates
     * to a value is converted. An incomplete expression gives null and hides the converted amount.
     */
    private fun conversionKey(current: EntryDraft, loaded: EntryData): ConversionKey? {
        if (!isFx(current, loaded)) return null
        val source = accountOf(current.accountId, loaded) ?: return null
        val destination = accountOf(current.toAccountId, loaded) ?: return null
        val value = current.amount.evaluate(CurrencyMinorUnits.of(source.currency)) as? AmountResult.Value ?: return null
        return ConversionKey(Money(value.minor, source.currency), destination.currency, current.date)
    }

    /** A transfer's amount in the source currency, to be converted to [target] at [date]. */
    private data class ConversionKey(val amount: Money, val target: CurrencyCode, val date: LocalDate)

    /**
     * The load outcome, kept apart from the draft so NotFound and Debt can be shown without one.
     */
    private sealed interface Load {
        data object Debt : Load

        data object Loading : Load

        data object NotFound : Load

        data object Ready : Load
    }

    /** A prefill key with the refresh generation it was requested in. */
    private data class PrefillRequest(val key: PrefillKey, val tick: Int)

    /**
     * Packs the five flows of the inner combine into one value for the outer combine.
     */
    private data class Snapshot(
        val load: Load,
        val draft: EntryDraft?,
        val data: EntryData?,
        val converted: Money?,
        val keypadVisible: Boolean,
    )
}


/**
 * Durations in this file are milliseconds; 5_000L is five seconds.
 */
private const val PREFILL_DEBOUNCE_MILLIS = 400L

private const val STOP_TIMEOUT_MILLIS = 5_000L

private const val RATE_PENDING_MESSAGE = "Ищем курс — подождите или введите сумму в валюте счёта"
private const val ALREADY_POSTED_MESSAGE = "Уже проведена"
