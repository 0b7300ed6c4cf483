package app.moneta.feature.currency.history

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.FixedDecimal
import app.moneta.core.model.repository.ExchangeRateRepository
import app.moneta.core.rates.HistoryResult
import app.moneta.core.rates.ManualRates
import app.moneta.core.rates.RatesCalendar
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.minus
import kotlin.time.Clock

/**
 * Drives the per-currency history screen: the rates of the last [HISTORY_PERIOD] as observed by the
 * repository, with manual overrides and manual-row removal.
 *
 * A fresh [RatesCalendar.today] is taken at construction and on every manual entry, and the window's end
 * tracks that today reactively, so validation and the history window don't rely on a date captured once.
 * The repository is always read with quote [RatesCalendar.AMD].
 */
class CurrencyHistoryViewModel(
    private val currency: CurrencyCode,
    repository: ExchangeRateRepository,
    private val manualRates: ManualRates,
    private val clock: Clock,
) : ViewModel() {

    private val today = MutableStateFlow(RatesCalendar.today(clock))
    private val notice = MutableStateFlow<HistoryNotice?>(null)

    /**
     * Upstream stays active for 5 s after the last subscriber leaves; the window and the shown
     * date both follow today.
     */
    val state: StateFlow<CurrencyHistoryState> = combine(
        today.flatMapLatest { date ->
            repository.observeRates(
                base = currency,
                quote = RatesCalendar.AMD,
                from = date.minus(HISTORY_PERIOD),
                to = date,
            ).map { rows -> rows.reversed() }
        },
        notice,
        today,
    ) { rows, notice, date -> CurrencyHistoryState(currency = currency, today = date, rates = rows, notice = notice) }
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5000),
            CurrencyHistoryState(currency = currency, today = today.value, rates = emptyList(), notice = null),
        )

    fun setManualRate(date: LocalDate, input: String): ManualRateError? {
        // Spaces and word joiners are ignored; a comma is accepted as the decimal separator.
        val rate: FixedDecimal? = try {
            // Example: "1 234,50" becomes "1234.50" before parsing.
            FixedDecimal.parse(input.filter { !it.isWhitespace() && it != WORD_JOINER }.replace(',', '.'))
        } catch (e: NumberFormatException) {
            null
        } catch (e: ArithmeticException) {
            null
        }
        // Refreshing today before validation lets a date that has just become today pass the
        // future check, and through flatMapLatest moves the history window forward after midnight.
        today.value = RatesCalendar.today(clock)
        val error = when {
            rate == null -> ManualRateError.NOT_A_NUMBER
            rate.scaled <= 0 -> ManualRateError.NOT_POSITIVE
            date > today.value -> ManualRateError.FUTURE_DATE
            else -> null
        }
        // The rate check lets rate be used as non-null; whenever error is null it already holds.
        if (error == null && rate != null) {
            // Saving runs asynchronously, so the returned value covers validation only; a failed
            // save shows up later as SAVE_FAILED.
            write(HistoryNotice.SAVE_FAILED) { manualRates.set(currency, date, rate); null }
        }
        return error
    }

    fun dismissNotice() {
        notice.value = null
    }

    fun clearManualRate(date: LocalDate) {
        write(HistoryNotice.CLEAR_FAILED) {
            val result: HistoryResult? = manualRates.clear(currency, date)
            // A result with failed entries yields OFFICIAL_NOT_LOADED even though the clear did
            // not throw; a null result gives no notice.
            if (result != null && result.failed.isNotEmpty()) HistoryNotice.OFFICIAL_NOT_LOADED else null
        }
    }

    private fun write(failNotice: HistoryNotice, operation: suspend () -> HistoryNotice?) {
        viewModelScope.launch {
            val reason = try {
                operation()
            } catch (e: CancellationException) {
                throw e // cancellation propagates instead of showing a failure
            } catch (e: Exception) {
                failNotice
            }
            // A null reason leaves any earlier notice in place rather than clearing it.
            if (reason != null) notice.value = reason
        }
    }

    private companion object {
        const val WORD_JOINER = '\u2060'

        /** How far back the history screen reaches: one year. */
        val HISTORY_PERIOD = DatePeriod(years = 1)
    }
}
