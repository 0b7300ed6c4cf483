package app.moneta.feature.analytics.state

import app.moneta.core.analytics.AnalyticsPeriod
import app.moneta.core.analytics.AnalyticsService
import app.moneta.core.analytics.AnalyticsState
import app.moneta.core.model.account.AccountId
import app.moneta.core.model.recurring.RecurringPatternKey
import app.moneta.core.model.repository.AccountRepository
import app.moneta.core.model.repository.CategoryRepository
import app.moneta.core.model.repository.PayeeRepository
import app.moneta.core.model.repository.TagRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.launch

/**
 * Общие для всех отчётов потоки аналитики:
 *  - [book] — снимок аналитики;
 *  - [refs] — имена категорий/счетов/плательщиков/тегов для подписей;
 *  - [period] — выбранный период.
 */
internal class AnalyticsSession(
    private val service: AnalyticsService,
    private val accounts: AccountRepository,
    categories: CategoryRepository,
    payees: PayeeRepository,
    tags: TagRepository,
    private val scope: CoroutineScope,
) {
    /** Снимок аналитики, общий для всех отчётов. */
    val book: SharedFlow<AnalyticsState> =
        service
            .observeBook()
            .shareIn(scope, SharingStarted.WhileSubscribed(KEEP_BOOK_MILLIS), replay = 1)

    /** Имена на чтение ([AnalyticsRefs]) — все четыре раздела вместе. */
    val refs: SharedFlow<AnalyticsRefs> =
        combine(
            categories.observeCategories(includeArchived = true),
            accounts.observeAccounts(includeArchived = true),
            payees.observePayees(),
            tags.observeTags(includeArchived = true),
        ) { categoryList, accs, payeeList, tagList ->
            AnalyticsRefs(categoryList, accs, payeeList, tagList)
        }.shareIn(scope, SharingStarted.WhileSubscribed(KEEP_BOOK_MILLIS), replay = 1)

    /**
     * Null until the first setPeriod call, and setPeriod takes a non-null period, so it never
     * returns to null.
     */
    private val chosenPeriod = MutableStateFlow<AnalyticsPeriod?>(null)

    /** Выбранный период. `null` — ещё не выбран. */
    val period: StateFlow<AnalyticsPeriod?> = chosenPeriod.asStateFlow()

    /**
     * Setting a period equal to the current one emits nothing, because StateFlow skips equal
     * values.
     */
    fun setPeriod(period: AnalyticsPeriod) {
        chosenPeriod.value = period
    }

    /** Скрывает паттерн из аналитики. */
    fun hidePattern(key: RecurringPatternKey) {
        // Launched in the session scope: returns before the service finishes, and the work stops
        // if the scope is cancelled.
        scope.launch { service.hidePattern(key) }
    }

    /** Возвращает паттерн в аналитику. */
    fun unhidePattern(key: RecurringPatternKey) {
        scope.launch { service.unhidePattern(key) }
    }

    /** Включает или исключает счёт из учёта в норме сбережений. */
    fun setCountInSavings(id: AccountId, value: Boolean) {
        // The caller gets no result of the update.
        scope.launch { accounts.updateCountInSavings(id, value) }
    }

    /**
     * Both book and refs keep upstream alive 30 s after the last subscriber leaves; reopening a
     * report within that window replays the cached value without restarting collection.
     */
    private companion object {
        /** Держим подписку чуть после ухода с экрана. */
        const val KEEP_BOOK_MILLIS = 30_000L
    }
}
