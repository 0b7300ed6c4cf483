/*
 * Builds the operations feed screen state from one MutableStateFlow that holds the filter and the
 * number of operations shown. Each new filter restarts the pipeline through flatMapLatest. That
 * pipeline combines the filtered and full operation lists, reference data (accounts, categories,
 * payees, tags, main currency and an optional rate converter), the planner's feed view and the
 * query itself. content then filters the operations, splits past from future, trims to the limit
 * and assembles the timeline, menus, chips and empty text. Skip and unskip outcomes travel as
 * one-off events through a buffered channel, while deletion is handed to OperationDeletion.
 */
package app.moneta.feature.operations.feed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.moneta.core.designsystem.format.RuDates
import app.moneta.core.designsystem.mapping.PlannedLookup
import app.moneta.core.designsystem.mapping.PlannedOccurrenceUi
import app.moneta.core.model.account.Account
import app.moneta.core.model.account.AccountId
import app.moneta.core.model.category.Category
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.common.DomainException
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.Money
import app.moneta.core.model.operation.Operation
import app.moneta.core.model.operation.OperationFilter
import app.moneta.core.model.operation.OperationId
import app.moneta.core.model.payee.Payee
import app.moneta.core.model.recurring.OccurrenceKey
import app.moneta.core.model.recurring.PlannedView
import app.moneta.core.model.recurring.RecurringPlan
import app.moneta.core.model.recurring.RecurringPlanner
import app.moneta.core.model.repository.AccountRepository
import app.moneta.core.model.repository.CategoryRepository
import app.moneta.core.model.repository.ExchangeRateRepository
import app.moneta.core.model.repository.OperationRepository
import app.moneta.core.model.repository.PayeeRepository
import app.moneta.core.model.repository.RecurringOperationRepository
import app.moneta.core.model.repository.SettingsRepository
import app.moneta.core.model.repository.TagRepository
import app.moneta.core.model.tag.Tag
import app.moneta.core.model.tag.TagId
import app.moneta.core.rates.Conversion
import app.moneta.core.rates.RateConverter
import app.moneta.core.rates.RatesCalendar
import app.moneta.feature.operations.deletion.OperationDeletion
import kotlin.time.Clock
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import kotlinx.datetime.YearMonth

/**
 * Лента операций. Всё, что выбирает пользователь, живёт в [FeedFilter].
 */
class OperationsFeedViewModel(
    private val operations: OperationRepository,
    accounts: AccountRepository,
    categories: CategoryRepository,
    payees: PayeeRepository,
    tags: TagRepository,
    settings: SettingsRepository,
    private val exchangeRates: ExchangeRateRepository,
    private val rateConverter: RateConverter,
    private val clock: Clock,
    planner: RecurringPlanner,
    private val deletion: OperationDeletion,
    private val recurring: RecurringOperationRepository,
) : ViewModel() {

    /** Фильтр и сколько операций показано. Смена фильтра сбрасывает лимит до [PAGE_SIZE]. */
    private val query = MutableStateFlow(Query(FeedFilter(), PAGE_SIZE))

    /** Что нужно не из операций, а рядом. */
    private val reference = combine(
        accounts.observeAccounts(includeArchived = true),
        categories.observeCategories(includeArchived = true),
        payees.observePayees(),
        tags.observeTags(includeArchived = true),
        settings.observeBudgetSettings(),
    ) { accs, cats, prs, tgs, budget ->
        Reference(accs, cats, prs, tgs, budget?.mainCurrency)
    }.flatMapLatest { withRates(it) }

    /**
     * Only the filter part of query drives flatMapLatest, after distinctUntilChanged, so loadMore
     * changes only the limit. That change reaches content through the inner combine on query
     * without resubscribing to the repositories. For example, limit 100 to 200 re-runs content on
     * the same cached lists.
     */
    val state: StateFlow<FeedUiState> = query.map { it.filter }.distinctUntilChanged()
        .flatMapLatest { filter ->
            combine(
                observeFilteredAndAll(filter.toOperationFilter()),
                reference,
                planner.observeFeed(),
                query,
            ) { (shown, all), ref, view, q ->
                // Данные, пришедшие уже под другим фильтром, не показываем.
                if (q.filter != filter) return@combine null
                // showing is q.limit, so every query emission re-runs content with the latest
                // operations, reference and planner values already held by combine.
                content(filter, shown, all, ref, view, q.limit)
            }.filterNotNull()
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS), FeedUiState.Loading)

    /**
     * receiveAsFlow hands each event to a single collector, and events sent while nobody collects
     * wait in the buffer.
     */
    private val _events = Channel<FeedEvent>(Channel.BUFFERED)
    val events: Flow<FeedEvent> = _events.receiveAsFlow()

    /**
     * No coroutine or event here, so any change to the feed after deletion arrives only through
     * the observed flows.
     */
    fun delete(id: OperationId) {
        deletion.delete(id)
    }

    /** Пропускает плановый заход; если он уже проведён, сообщает об этом. */
    fun skip(key: OccurrenceKey) {
        // Conflict is caught before the general DomainException handler so it gets its own
        // message, and exceptions outside DomainException are not caught here.
        viewModelScope.launch {
            try {
                recurring.skip(key.recurringOperationId, key.date)
                _events.send(FeedEvent.Skipped(key))
            } catch (_: DomainException.Conflict) {
                _events.send(FeedEvent.Message("Уже проведена"))
            } catch (_: DomainException) {
                _events.send(FeedEvent.Message("Не удалось пропустить"))
            }
        }
    }

    /** Возвращает пропущенный заход в ленту. */
    fun unskip(key: OccurrenceKey) {
        // Success sends no event; only failure is reported.
        viewModelScope.launch {
            try {
                recurring.unskip(key.recurringOperationId, key.date)
            } catch (_: DomainException) {
                _events.send(FeedEvent.Message("Не удалось вернуть"))
            }
        }
    }

    /**
     * Every setter goes through setFilter, so any filter change also resets the limit.
     */
    fun setMonth(month: YearMonth?) = setFilter { it.copy(month = month) }

    fun setAccount(accountId: AccountId?) = setFilter { it.copy(accountId = accountId) }

    fun setCategory(categoryId: CategoryId?) = setFilter { it.copy(categoryId = categoryId) }

    fun setTag(tagId: TagId?) = setFilter { it.copy(tagId = tagId) }

    /** Показывает ещё [PAGE_SIZE] операций при том же фильтре. */
    fun loadMore() = query.update { it.copy(limit = it.limit + PAGE_SIZE) }

    /**
     * A fresh Query is built every time, so the limit returns to PAGE_SIZE even when the filter
     * value is unchanged. Example: with limit 300, setAccount with the current account keeps the
     * pipeline, because the filter is equal, but content re-runs with 100.
     */
    private fun setFilter(change: (FeedFilter) -> FeedFilter) {
        query.update { Query(change(it.filter), PAGE_SIZE) }
    }

    private suspend fun content(
        current: FeedFilter,
        shown: List<Operation>,
        all: List<Operation>,
        ref: Reference,
        view: PlannedView,
        showing: Int,
    ): FeedUiState.Content {
        val today = view.today
        // Computed once and reused by both accepts calls, for real operations and for expected
        // occurrences.
        val categoryIds = current.categoryIds(ref.categories)
        val accepted = shown.filter { current.accepts(it, categoryIds) }
        // Operations dated after today count as planned and the rest as actual. Example: with
        // today the 10th, an operation on the 11th goes to planned.
        val (planned, actual) = accepted.partition { it.date > today }

        // Лимит действует, только когда месяц не выбран.
        val drawn = if (current.month == null) firstDays(actual, showing) else actual
        // This is true only when firstDays dropped something, so it is always false while a month
        // is selected.
        val truncated = drawn.size < actual.size

        // Only drawn actual operations become days; the planned ones are mapped separately below
        // and are never limited.
        val days = FeedMapper.map(
            operations = drawn,
            accounts = ref.accounts,
            categories = ref.categories,
            payees = ref.payees,
            tags = ref.tags,
            mainCurrency = ref.mainCurrency,
            rates = ref.rates,
            today = today,
        )

        // Ожидаемый заход попадает в ленту, лишь когда для него есть и строка, и лист.
        val plannedLookup = PlannedLookup.of(ref.accounts, ref.categories, ref.payees)
        // The accepts overload here also takes today.
        val expected = view.expected.filter { current.accepts(it, categoryIds, today) }
            .mapNotNull { o ->
                val row = PlannedOccurrenceUi.row(o, today, plannedLookup) ?: return@mapNotNull null
                val sheet = PlannedOccurrenceUi.sheet(o, plannedLookup) ?: return@mapNotNull null
                FeedItem.Recurring(row, sheet)
            }

        // The timeline merges actual days, future operations and expected occurrences up to
        // RecurringPlan.feedHorizon(today).
        val timeline = FeedTimelineBuilder.build(
            days = days,
            future = FeedMapper.planned(planned, ref.accounts, ref.categories, ref.payees, ref.tags, today),
            recurring = expected,
            today = today,
            horizon = RecurringPlan.feedHorizon(today),
        )

        // Menus are built from the full list so that choosing a filter does not remove the other
        // options. With no operations, `earliestOperation` is null.
        val menus = FeedMenus.build(
            earliestOperation = all.minOfOrNull { it.date },
            today = today,
            accounts = ref.accounts,
            accountIdsWithOperations = all.flatMap { it.details.accountIds() }.toSet(),
            categories = ref.categories,
            tags = ref.tags,
        )

        // RuDates.monthName also receives today.year.
        val monthName = current.month?.let { RuDates.monthName(it, today.year) }
        // Each chip falls back to its default label when nothing is chosen or the chosen id is
        // absent from the menu items.
        val chips = FeedChips(
            month = monthName ?: ALL_TIME,
            account = menus.accounts.firstOrNull { it.value == current.accountId }?.label ?: ALL_ACCOUNTS,
            category = menus.categories.firstOrNull { it.value == current.categoryId }?.label ?: CATEGORY,
            tag = menus.tags.firstOrNull { it.value == current.tagId }?.label ?: TAGS,
        )

        // Emptiness is judged on the built timeline, so future or expected items alone make the
        // feed non-empty.
        val empty = timeline.items.isEmpty()
        // The month wins over the other filters: month plus account still gives the month message.
        val emptyMessage = when {
            monthName != null -> "Операций за ${monthName.replaceFirstChar { it.lowercase() }} нет"
            current.accountId != null || current.categoryId != null || current.tagId != null ->
                "Операций по этим фильтрам нет"
            else -> "Операций пока нет"
        }
        return FeedUiState.Content(current, chips, menus, timeline, empty, emptyMessage, truncated)
    }

    /**
     * Фактические отфильтрованные операции и всегда полный список для меню.
     * Без фильтра второй запрос не нужен: оба списка совпадают.
     */
    private fun observeFilteredAndAll(filter: OperationFilter): Flow<Pair<List<Operation>, List<Operation>>> {
        val all = operations.observeOperations()
        // A filter equal to the default OperationFilter() filters nothing, so one flow serves both
        // lists.
        if (filter == OperationFilter()) return all.map { it to it }
        // Otherwise there are two subscriptions, and combine emits only after both have produced a
        // list.
        return combine(operations.observeOperations(filter), all) { shown, full -> shown to full }
    }

    /**
     * Добавляет к [ref] конвертацию в основную валюту и пересобирает её
     * при каждом обновлении курсов нужных валют.
     */
    private fun withRates(ref: Reference): Flow<Reference> {
        // With no main currency set, the reference is passed on unchanged and rates stays null.
        val main = ref.mainCurrency ?: return flowOf(ref)
        val currencies = ref.accounts.map { it.currency }.toSet() - main
        // If every account already uses the main currency, no conversion is needed.
        if (currencies.isEmpty()) return flowOf(ref)
        val wanted = currencies + main
        // RatesCalendar.AMD is removed from the observed set and used as the other side of every
        // observed rate. Because wanted holds main plus at least one other currency, at least one
        // flow remains, so combine always has input.
        val rateFlows = (wanted - RatesCalendar.AMD)
            .map { exchangeRates.observeRateOnOrBefore(it, RatesCalendar.AMD, LATEST_RATE) }
        // Emitted values are ignored; any rate update just triggers a rebuild. mapLatest cancels a
        // table build still running when a newer update arrives.
        return combine(rateFlows) { }.mapLatest {
            // The table covers all wanted currencies for RatesCalendar.today(clock), not for each
            // operation's date.
            val table = rateConverter.table(wanted, RatesCalendar.today(clock))
            // The same reference data is rebuilt with table::convert as its rates function.
            Reference(ref.accounts, ref.categories, ref.payees, ref.tags, ref.mainCurrency, table::convert)
        }
    }

    /**
     * Snapshot of the lookup data content needs besides operations; a null rates means no
     * conversion into the main currency.
     */
    private class Reference(
        val accounts: List<Account>,
        val categories: List<Category>,
        val payees: List<Payee>,
        val tags: List<Tag>,
        val mainCurrency: CurrencyCode?,
        val rates: ((Money, CurrencyCode, LocalDate) -> Conversion)? = null,
    )

    /**
     * Фильтр с шириной: фильтр — то, что сказал пользователь, а [limit] — сколько по нему показано.
     */
    private data class Query(val filter: FeedFilter, val limit: Int)

    /**
     * Paging, subscription timing, the rate date bound and the default chip labels.
     */
    private companion object {
        /** Сколько операций показывается сразу и добавляется по «ещё». */
        const val PAGE_SIZE = 100

        /** Сколько держать подписку после ухода с экрана, в мс. */
        const val STOP_TIMEOUT_MILLIS = 5_000L

        /** Верхняя граница даты: курс «на или до» неё — последний известный. */
        val LATEST_RATE = LocalDate(2100, 1, 1)

        /**
         * Chip labels shown when no month, account, category or tag is chosen.
         */
        const val ALL_TIME = "Всё время"
        const val ALL_ACCOUNTS = "Все счета"
        const val CATEGORY = "Категория"
        const val TAGS = "Метки"
    }
}
