package app.moneta.feature.backup.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.common.AppUpdateRow
import app.moneta.core.model.common.AppUpdates
import app.moneta.core.model.common.ProblemReports
import app.moneta.core.model.common.SignInResult
import app.moneta.core.model.common.SyncSummary
import app.moneta.core.model.common.SyncSummaryLine
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.repository.AccountRepository
import app.moneta.core.model.repository.CategoryRepository
import app.moneta.core.model.repository.ExchangeRateRepository
import app.moneta.core.model.repository.SettingsRepository
import app.moneta.core.model.repository.TagRepository
import app.moneta.core.rates.RatesCalendar
import app.moneta.core.rates.TrackedCurrencies

import kotlin.time.Clock
import kotlin.time.Instant

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Same code as the first entry of ALWAYS_OFFERED, built from the same string.
 */
internal val AMD = CurrencyCode("AMD")

/**
 * Currencies always offered when setting the main currency.
 */
internal val ALWAYS_OFFERED = listOf("AMD", "USD", "EUR", "RUB").map(::CurrencyCode)

/** General settings: main currency, categories, and tags entry points, and master data. */
public class SettingsViewModel(
    private val settings: SettingsRepository,
    accounts: AccountRepository,
    categories: CategoryRepository,
    tags: TagRepository,
    private val themePreference: ThemePreference,
    tracked: TrackedCurrencies,
    rates: ExchangeRateRepository,
    clock: Clock,
    private val appUpdates: AppUpdates = AppUpdates.None,
    syncSummary: SyncSummary = SyncSummary.None,
    private val problemReports: ProblemReports = ProblemReports.None,
) : ViewModel() {
    /**
     * "Rates updated" freshness: the latest update time among the most recent rates (at or
     * before today) of the tracked currencies. Null while no tracked currency has a rate.
     */
    private val ratesUpdatedAt: Flow<Instant?> = tracked.observe().flatMapLatest { currencies ->
        if (currencies.isEmpty()) {
            // combine over an empty list emits nothing, which would leave state at Loading; the
            // explicit null keeps the outer combine moving.
            flowOf(null)
        } else {
            // The date is fixed when the tracked set emits, so across midnight the lookups keep
            // the earlier day until the tracked currencies emit again.
            val onOrBefore = RatesCalendar.today(clock)
            // Emits only after every currency's flow has produced a value; currencies with no rate
            // are dropped, and if all are missing the result is null.
            combine(
                currencies.map { rates.observeRateOnOrBefore(it, RatesCalendar.AMD, onOrBefore) },
            ) { latest ->
                latest.filterNotNull().maxOfOrNull { it.meta.updatedAt }
            }
        }
    }

    /**
     * State stays Loading until every source below has emitted at least once.
     */
    public val state: StateFlow<SettingsUiState> = combine(
        combine(
            settings.observeBudgetSettings(),
            settings.observeLastImportAt(),
            ratesUpdatedAt,
        ) { budget, importedAt, ratesUpdatedAt ->
            Triple(budget, importedAt, ratesUpdatedAt)
        },
        accounts.observeAccounts(includeArchived = false),
        categories.observeCategories(includeArchived = false),
        tags.observeTags(includeArchived = false),
        themePreference.observe(),
    ) { (budget, importedAt, ratesUpdatedAt), accounts, categories, tags, theme ->
        val main = budget?.mainCurrency
        // Order example: {USD, AMD, EUR} becomes AMD, EUR, USD, because false sorts before true
        // for the AMD key. The category count leaves out the uncategorized bucket.
        SettingsUiState.Loaded(
            mainCurrency = main,
            // Always-offered currencies plus those already in use, AMD first, then by code.
            currencyOptions = (ALWAYS_OFFERED + accounts.map { it.currency } + listOfNotNull(main))
                .toSet()
                .sortedWith(compareBy<CurrencyCode>({ it != AMD }, { it.value })),
            categoryCount = categories.count { it.id != CategoryId.UNCATEGORIZED },
            tagCount = tags.size,
            lastImportAt = importedAt,
            ratesUpdatedAt = ratesUpdatedAt,
            themeMode = theme,
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), SettingsUiState.Loading)

    /** "App updates" section row, or null when there is none. */
    public val updateRow: StateFlow<AppUpdateRow?> = appUpdates.observeRow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), null)

    /** One-line summary of the last sync, or null when there is none. */
    public val syncLine: StateFlow<SyncSummaryLine?> = syncSummary
        .observe()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), null)

    /** "Report a problem" row: false hides it, true shows it. */
    public val reportAvailable: StateFlow<Boolean> = flow { emit(problemReports.isAvailable()) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), false)

    /**
     * With no replay or buffer, a URL emitted while nothing collects openUrl is dropped, not
     * delivered later.
     */
    private val _openUrl = MutableSharedFlow<String>()

    /** One-shot: the shell launches the form URL in the browser. */
    public val openUrl: Flow<String> = _openUrl.asSharedFlow()

    private val _reportBusy = MutableStateFlow(false)

    /** True while the form URL is being fetched, so the row can show a spinner. */
    public val reportBusy: StateFlow<Boolean> = _reportBusy.asStateFlow()

    /** "Sign in" pane state: the signed-in identity, or null when not signed in. */
    public val signInIdentity: StateFlow<String?> = flow { emit(problemReports.identity()) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), null)

    /** Approves a sign-in request identified by [code]. */
    public suspend fun approveSignIn(code: String): SignInResult =
        problemReports.approveSignIn(code)

    public fun onUpdateRowClick() {
        appUpdates.onRowClick()
    }

    /** Fetches the current form URL and emits it to [openUrl]. Ignored while a fetch is in flight. */
    public fun onReportProblem() {
        if (_reportBusy.value) return
        // Set before launching so a second tap that arrives before the coroutine starts is also
        // ignored.
        _reportBusy.value = true
        viewModelScope.launch {
            try {
                // A null URL emits nothing, but the busy flag is still cleared.
                problemReports.formUrl()?.let { _openUrl.emit(it) }
            } finally {
                // Runs on failure or cancellation too, so the spinner cannot stay on.
                _reportBusy.value = false
            }
        }
    }

    /** Switches the main currency, when the loaded state allows changing it. */
    public fun setMainCurrency(currency: CurrencyCode) {
        // Taps while state is still Loading are ignored.
        val loaded = state.value as? SettingsUiState.Loaded ?: return
        if (!loaded.canChangeMainCurrency) return
        viewModelScope.launch { settings.setMainCurrency(currency.value) }
    }

    /** Switches the theme. */
    public fun setThemeMode(mode: ThemeMode) {
        viewModelScope.launch { themePreference.set(mode) }
    }

    private companion object {
        /** How long the shared flows stay active after the last subscriber leaves. */
        const val STOP_TIMEOUT_MS = 5_000L
    }
}
