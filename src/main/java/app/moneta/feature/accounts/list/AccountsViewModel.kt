package app.moneta.feature.accounts.list

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.moneta.core.model.account.Account
import app.moneta.core.model.account.AccountBalance
import app.moneta.core.model.common.TodaySource
import app.moneta.core.model.debt.DebtLedger
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.operation.Operation
import app.moneta.core.model.operation.OperationFilter
import app.moneta.core.model.operation.OperationKind
import app.moneta.core.model.payee.Payee
import app.moneta.core.model.repository.AccountRepository
import app.moneta.core.model.repository.ExchangeRateRepository
import app.moneta.core.model.repository.OperationRepository
import app.moneta.core.model.repository.PayeeRepository
import app.moneta.core.model.repository.SettingsRepository
import app.moneta.core.rates.RateConverter
import app.moneta.core.rates.RatesCalendar
import app.moneta.feature.accounts.logic.AccountsSummaryBuilder
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.datetime.LocalDate

/**
 * The accounts list summary, with its totals converted into the **main currency** through a
 * [RateConverter] rate table. Before a main currency is picked, [RatesCalendar.AMD] is used as
 * the target and the state records that no main currency is set.
 *
 * Reactive: the summary recomputes via [mapLatest] when new accounts, balances, settings, day,
 * debt operations or payees arrive (cancelling the prior conversion) and also when the watched
 * rate series emits, so rates written behind this screen are picked up live. The shown day
 * ([Input.day]) is passed to the rate table.
 */
class AccountsViewModel(
    accounts: AccountRepository,
    settings: SettingsRepository,
    private val exchangeRates: ExchangeRateRepository,
    private val rateConverter: RateConverter,
    today: TodaySource,
    operations: OperationRepository,
    payees: PayeeRepository,
) : ViewModel() {

    /** The screen state: [AccountsUiState.Loading] until the first summary is computed. */
    val state: StateFlow<AccountsUiState> =
        combine(
            accounts.observeAccounts(includeArchived = true),
            today.observeToday().transformLatest { day ->
                emitAll(accounts.observeBalances(day).map { day to it })
            },
            settings.observeBudgetSettings(),
            combine(
                operations.observeOperations(OperationFilter(kind = OperationKind.DEBT)),
                payees.observePayees(),
            ) { debtOperations, payeeList -> debtOperations to payeeList },
            rateWrites(),
        ) { accountList, dayBalances, budgetSettings, debtPair, _ ->
            Input(
                accounts = accountList,
                balances = dayBalances.second,
                day = dayBalances.first,
                mainCurrency = budgetSettings?.mainCurrency,
                debtOperations = debtPair.first,
                payees = debtPair.second,
            )
        }.mapLatest { input ->
            val main = input.mainCurrency ?: RatesCalendar.AMD // unset → AMD
            // Built from every account, archived ones included, so DebtLedger can find a currency
            // for any account id. If ids repeat, the last one wins.
            val currencyOf = input.accounts.associate { it.id to it.currency }
            // People are worked out before the rate table because their balance currencies must be
            // in the table's currency set.
            val people = DebtLedger.people(input.debtOperations, currencyOf, input.payees, input.day)
            // Rates are needed for every account currency (archived rows still show a converted
            // value), every debt balance currency and the main currency.
            val currencies = input.accounts.map { it.currency } +
                people.flatMap { person -> person.balances.map { it.currency } }
            // The set drops repeated currencies, and main is added so the table can convert into
            // it even when no account or debt uses it. For example, USD, USD and EUR accounts with
            // main AMD give {USD, EUR, AMD}, and with no accounts or debts the set is just {main}.
            val tableCurrencies = (currencies.toSet() + main)
            // The table is for the shown day, not the latest date. A newer input cancels a table
            // build that is still running.
            val table = rateConverter.table(tableCurrencies, input.day)
            // If an account has two balance entries, the last one wins. Accounts with no entry are
            // absent from the map.
            val balancesByAccount = input.balances.associate { it.accountId to it.balance }
            // mainCurrencyChosen reads the raw setting rather than main, so an AMD fallback stays
            // distinct from AMD picked by the user.
            AccountsUiState.Content(
                summary = AccountsSummaryBuilder.compute(input.accounts, balancesByAccount, main, table, input.day, people),
                mainCurrency = main,
                mainCurrencyChosen = input.mainCurrency != null,
            )
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS), AccountsUiState.Loading)

    /** Everything the summary computation needs, bundled from the combined flows. */
    private data class Input(
        val accounts: List<Account>,
        val balances: List<AccountBalance>,
        val day: LocalDate,
        val mainCurrency: CurrencyCode?,
        val debtOperations: List<Operation>,
        val payees: List<Payee>,
    )

    /**
     * A [Unit] on every emission of the watched rate series ([WATCHED_CURRENCY] to
     * [RatesCalendar.AMD]): the [combine] then re-runs [mapLatest], re-converting with the
     * fresher rates.
     */
    private fun rateWrites(): Flow<Unit> = exchangeRates
        .observeRateOnOrBefore(WATCHED_CURRENCY, RatesCalendar.AMD, EARLIEST)
        .map {}
}
