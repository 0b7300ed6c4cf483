/*
 * Builds one report screen's state by joining the session's book, chosen period and references
 * with this screen's own parameters, then running the caller's compute function on each change.
 * Work runs on the given dispatcher and is exposed as a StateFlow that starts at Loading. Period
 * changes, pattern hiding and savings flags are forwarded to the session, whose flows feed back
 * into state. Params live only in this instance.
 */
package app.moneta.feature.analytics.state

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.moneta.core.analytics.AnalyticsBook
import app.moneta.core.analytics.AnalyticsPeriod
import app.moneta.core.analytics.AnalyticsState
import app.moneta.core.analytics.clip
import app.moneta.core.model.account.AccountId
import app.moneta.core.model.recurring.RecurringPatternKey
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

class ReportViewModel<P, T> internal constructor(
    private val session: AnalyticsSession,
    initialParams: P,
    computeDispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val compute: (AnalyticsBook, AnalyticsPeriod, P) -> T,
) : ViewModel() {
    private val paramsState = MutableStateFlow(initialParams)
    val params: StateFlow<P> = paramsState

    /**
     * Combine emits only after all four flows have emitted once, so subscribers see Loading until
     * then. A change in any input, including params, recomputes the whole report. Here flowOn
     * moves the combine and compute off the collector's thread.
     */
    val state: StateFlow<ReportState<T>> =
        combine(
                session.book,
                session.period,
                paramsState,
                session.refs,
            ) { st, period, params, refs ->
                when (st) {
                    // Compute is never called while the book is not configured.
                    AnalyticsState.NotConfigured -> ReportState.NotConfigured
                    is AnalyticsState.Ready -> {
                        val book = st.book
                        // period keeps the effective period unclipped, while clip cuts it to today.
                        val effective = effectivePeriod(period, book)
                        ReportState.Ready(
                            ReportData(
                                book = book,
                                period = effective,
                                clip = effective.clip(book.today),
                                refs = refs,
                                report = compute(book, effective, params),
                            ),
                        )
                    }
                }
            }
            .flowOn(computeDispatcher)
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.WhileSubscribed(STOP_MILLIS),
                initialValue = ReportState.Loading,
            )

    /**
     * update may run change more than once under concurrent writes, so change should have no side
     * effects. A result equal to the current value does not re-emit.
     */
    fun updateParams(change: (P) -> P) = paramsState.update { change(it) }

    fun setPeriod(period: AnalyticsPeriod) = session.setPeriod(period)

    fun hidePattern(key: RecurringPatternKey) = session.hidePattern(key)

    fun unhidePattern(key: RecurringPatternKey) = session.unhidePattern(key)

    fun setCountInSavings(id: AccountId, value: Boolean) = session.setCountInSavings(id, value)

    private companion object {
        // Upstream keeps running 5 s after the last subscriber leaves, covering brief gaps. After
        // it stops, new subscribers first get the last state kept by stateIn, not Loading.
        const val STOP_MILLIS = 5_000L
    }
}
