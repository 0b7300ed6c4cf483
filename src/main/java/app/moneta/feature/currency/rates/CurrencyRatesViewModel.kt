package app.moneta.feature.currency.rates

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.moneta.core.model.repository.ExchangeRateRepository
import app.moneta.core.rates.RatesCalendar
import app.moneta.core.rates.RatesRefresher
import app.moneta.core.rates.RefreshResult
import app.moneta.core.rates.TrackedCurrencies
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.launch

/**
 * Exposes a live row per tracked currency showing the most recent rate to AMD on or before today.
 * The list is the tracked set, sorted by currency code.
 *
 * Reads the tracked set via [TrackedCurrencies.observe] and each row's rate via
 * [ExchangeRateRepository.observeRateOnOrBefore]. Exposes a manual [refresh] that runs the
 * shared [RatesRefresher].
 */
class CurrencyRatesViewModel(
    tracked: TrackedCurrencies,
    repository: ExchangeRateRepository,
    private val refresher: RatesRefresher,
    private val clock: Clock,
) : ViewModel() {

    private val refreshStatus = MutableStateFlow<RefreshStatus>(RefreshStatus.Idle)
    private val today = MutableStateFlow(RatesCalendar.today(clock))

    private val rows: Flow<List<CurrencyRateRow>> =
        combine(tracked.observe(), today) { set, date -> set to date }
            .flatMapLatest { (set, date) ->
                val currencies = set.sortedBy { it.value }
                if (currencies.isEmpty()) {
                    // combine over an empty list never emits, so an empty tracked set needs its
                    // own flow to still show an empty list.
                    flowOf(emptyList())
                } else {
                    combine(currencies.map { currency ->
                        repository.observeRateOnOrBefore(currency, RatesCalendar.AMD, date).map { rate ->
                            CurrencyRateRow(currency, rate)
                        }
                    }) { it.toList() }
                }
            }

    /**
     * Upstream stays active for 5 seconds after the last collector leaves. Until rows emits, the
     * state shows no rows and Idle.
     */
    val state: StateFlow<CurrencyRatesState> = combine(
        rows, refreshStatus, today,
    ) { list, status, date -> CurrencyRatesState(list, status, date) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), CurrencyRatesState(emptyList(), RefreshStatus.Idle, today.value))

    /** Recomputes today and runs the rates refresher; ignored while a refresh is in progress. */
    fun refresh() {
        // A second call while one is running returns without launching another refresher.
        if (refreshStatus.value == RefreshStatus.InProgress) return
        refreshStatus.value = RefreshStatus.InProgress
        // A new date re-runs flatMapLatest, which cancels the old per-currency queries and looks
        // up rates for the new day.
        today.value = RatesCalendar.today(clock)
        viewModelScope.launch {
            val result = try {
                refresher.refresh()
            } catch (ce: CancellationException) {
                // Rethrow cancellation so that clearing the view model stops the refresh instead
                // of recording it as Failed.
                throw ce
            } catch (e: Exception) {
                RefreshResult.Failed(e)
            }
            refreshStatus.value = RefreshStatus.Finished(result)
        }
    }
}
