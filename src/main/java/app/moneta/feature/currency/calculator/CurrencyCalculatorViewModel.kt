package app.moneta.feature.currency.calculator

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.moneta.core.designsystem.component.CalcKey
import app.moneta.core.designsystem.mapping.bankName
import app.moneta.core.designsystem.mapping.bankSourceLabel
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.rate.Bank
import app.moneta.core.model.rate.ExchangeRate
import app.moneta.core.model.repository.AccountRepository
import app.moneta.core.model.repository.BankRateRepository
import app.moneta.core.model.repository.ExchangeRateRepository
import app.moneta.core.rates.BankRatesRefresher
import app.moneta.core.rates.RatesCalendar
import app.moneta.core.rates.TrackedCurrencies

import java.util.concurrent.CancellationException

import kotlin.time.Clock

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.minus

/**
 * Currency calculator — a normal calculator that also converts.
 *
 * Combines the [CalcExpression] evaluator, the live [ExchangeRateRepository] rates and the
 * [TrackedCurrencies] list.
 *
 * **Entered currency** is the explicit [chosenSource] or else the [pinnedSource], whichever first
 * is AMD or has a rate; otherwise the default picked by [defaultCalcSource]. [pinnedSource] takes
 * that default the first time rates arrive.
 *
 * **Rate source** is the CBA by default, or a bank the user has an account with, picked from the
 * chip row ([chosenRateSource]).
 */
@OptIn(ExperimentalCoroutinesApi::class)
class CurrencyCalculatorViewModel(
    tracked: TrackedCurrencies,
    repository: ExchangeRateRepository,
    clock: Clock,
    accounts: AccountRepository,
    private val bankRates: BankRateRepository,
    private val bankRatesRefresher: BankRatesRefresher,
) : ViewModel() {

    /**
     * Fixed when the ViewModel is created, so rates and bank snapshots keep using this day even if
     * the calendar day changes while it lives.
     */
    internal val today: LocalDate = RatesCalendar.today(clock)

    private val expression = MutableStateFlow(CalcExpression())

    /** Explicit entered-currency choice (a row tap); `null` = pinned or default source. */
    private val chosenSource = MutableStateFlow<CurrencyCode?>(null)

    /** Default source adopted the first time rates arrive; `null` until then. */
    private val pinnedSource = MutableStateFlow<CurrencyCode?>(null)

    /** Latest rate per tracked non-AMD currency (AMD-quoted, on or before today). */
    private val rates: Flow<Map<CurrencyCode, ExchangeRate?>> =
        tracked.observe().transformLatest { targets ->
            val nonBase = targets.filter { it != RatesCalendar.AMD }.sortedBy { it.value }
            // transformLatest cancels the previous per-currency combine whenever the tracked list
            // changes, so rates of dropped currencies stop being observed.
            emitAll(
                if (nonBase.isEmpty()) {
                    // combine over no flows emits nothing, so an explicit empty map keeps this
                    // flow, and the state built from it, emitting when only AMD is tracked.
                    flowOf(emptyMap())
                } else {
                    combine(
                        nonBase.map { code ->
                            repository.observeRateOnOrBefore(code, RatesCalendar.AMD, today)
                                .map { rate -> code to rate }
                        },
                    ) { pairs -> pairs.toMap() }
                },
            )
        }.onEach { map ->
            if (pinnedSource.value == null && map.isNotEmpty()) {
                // Set only once, from the first non-empty map; later rate updates never move the
                // pinned default.
                pinnedSource.value = defaultCalcSource(map)
            }
        }

    /**
     * Rate source picked from the chip row. Session-only UI state; [activeRateSource] corrects it
     * against the current [bankOptions].
     */
    private val chosenRateSource = MutableStateFlow<CalcRateSource>(CalcRateSource.Cba)

    /** Distinct rate banks of the user's accounts, in enum order. */
    private val bankOptions: Flow<List<Bank>> = accounts.observeAccounts(false)
        .map { all -> all.mapNotNull { it.rateBank }.distinct().sortedBy { it.ordinal } }
        .distinctUntilChanged()

    /**
     * The source actually in force — [chosenRateSource], degraded to Cba when its bank no
     * longer has an account (the row holding it is gone from [bankOptions]).
     */
    private val activeRateSource: Flow<CalcRateSource> =
        combine(chosenRateSource, bankOptions) { chosen, options ->
            if (chosen is CalcRateSource.Bank && chosen.bank !in options) CalcRateSource.Cba else chosen
        }.distinctUntilChanged()

    /**
     * Banks for which a refresh was already tried in this ViewModel. Failures do not clear this
     * marker, so a failing refresh is not retried.
     */
    private val refreshedBanks: MutableSet<Bank> = mutableSetOf()

    /** The active bank's latest local snapshot (null = no bank chosen / no snapshot). */
    private val quotes: Flow<BankQuotes?> = activeRateSource.transformLatest { chosen ->
        emitAll(
            if (chosen is CalcRateSource.Bank) flow { emit(loadQuotes(chosen.bank)) } else flowOf(null),
        )
    }

    /** Rates, expression and the resolved entered currency. */
    private val currencyInputs: Flow<Triple<Map<CurrencyCode, ExchangeRate?>, CalcExpression, CurrencyCode>> =
        combine(rates, expression, chosenSource, pinnedSource) { map, expr, chosen, pinned ->
            // A tap or pin wins only if it is AMD or has a rate — otherwise no row exists for it.
            val available = listOf(RatesCalendar.AMD) + map.filterValues { it != null }.keys
            // An explicit tap is tried before the pin; a currency without a rate is skipped,
            // falling back to the pin and then to the default.
            val source = listOfNotNull(chosen, pinned).firstOrNull { it in available }
                ?: defaultCalcSource(map)
            Triple(map, expr, source)
        }

    /**
     * Emits only after every input has emitted once; until then subscribers see the loading state
     * built from the current expression.
     */
    val state: StateFlow<CalculatorState> = combine(
        currencyInputs,
        activeRateSource,
        bankOptions,
        quotes,
    ) { (ratesMap, expressionState, source), rateSource, banks, bankQuotes ->
        buildCalculatorState(
            rates = ratesMap,
            expression = expressionState,
            source = source,
            today = today,
            bank = bankQuotes,
            rateSource = rateSource,
            sourceOptions = listOf(
                CalcSourceOptionUi(CalcRateSource.Cba, "ЦБ Армении", "официальный курс", rateSource == CalcRateSource.Cba),
            ) + banks.map { bank ->
                CalcSourceOptionUi(
                    source = CalcRateSource.Bank(bank),
                    name = bankName(bank),
                    sub = bankSourceLabel(bank).replace(" курс", ""),
                    checked = rateSource == CalcRateSource.Bank(bank),
                )
            },
        )
    }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = loadingCalculatorState(expression.value, today),
        )

    fun onKey(key: CalcKey) {
        // The expression is replaced rather than mutated, so the StateFlow sees a new value on
        // each key.
        expression.value = expression.value.press(key)
    }

    /** A row tap: that currency becomes the entered source. */
    fun selectSource(currency: CurrencyCode) {
        chosenSource.value = currency
    }

    /** A chip-row tap: [source] becomes the chosen rate source ([CalcRateSource.Cba] = the ЦБ). */
    fun selectRateSource(source: CalcRateSource) {
        chosenRateSource.value = source
    }

    /**
     * Resolves [bank]'s latest local snapshot. If there is none, asks [bankRatesRefresher] to
     * refresh (once per bank) and reads again; a failed refresh gives null.
     */
    internal suspend fun loadQuotes(bank: Bank): BankQuotes? {
        readQuotes(bank)?.let { return it }
        // The bank is marked before the refresh runs, so any later call for it returns null
        // instead of refreshing again, even if this refresh fails.
        if (!refreshedBanks.add(bank)) return null
        try {
            bankRatesRefresher.refreshIfStale()
        } catch (failure: CancellationException) {
            throw failure
        } catch (_: Exception) {
            return null
        }
        // May still be null if the refresh produced no snapshot for this bank in the window.
        return readQuotes(bank)
    }

    /** The latest local snapshot for [bank] from yesterday through today, or null if none exists. */
    private suspend fun readQuotes(bank: Bank): BankQuotes? {
        // A snapshot from yesterday still counts while today's is not stored yet; anything older
        // gives null.
        val effectiveDay = today.minus(DatePeriod(days = 1))
        val date = bankRates.latestSnapshotDate(bank, effectiveDay, today) ?: return null
        return bankQuotes(bank, date, bankRates.snapshot(bank, date) ?: return null)
    }
}
