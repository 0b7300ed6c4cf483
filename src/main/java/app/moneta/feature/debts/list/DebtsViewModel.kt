package app.moneta.feature.debts.list

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.moneta.core.model.account.Account
import app.moneta.core.model.account.AccountId
import app.moneta.core.model.common.TodaySource
import app.moneta.core.model.debt.DebtLedger
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.Money
import app.moneta.core.model.operation.Operation
import app.moneta.core.model.operation.OperationFilter
import app.moneta.core.model.operation.OperationKind
import app.moneta.core.model.payee.Payee
import app.moneta.core.model.repository.AccountRepository
import app.moneta.core.model.repository.OperationRepository
import app.moneta.core.model.repository.PayeeRepository
import app.moneta.core.model.repository.SettingsRepository
import app.moneta.core.rates.Conversion
import app.moneta.core.rates.RateConverter
import app.moneta.core.rates.RateTable
import app.moneta.core.rates.RatesCalendar
import app.moneta.feature.debts.logic.DebtsContent
import app.moneta.feature.debts.logic.DebtsMapper

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.datetime.LocalDate

// Milliseconds the state flow stays subscribed after the last collector leaves.
private const val STOP_TIMEOUT_MILLIS = 5_000L

/**
 * The Debts screen: debt operations aggregated per person, with totals shown in the main currency.
 *
 * The per-person aggregation lives in [app.moneta.core.model.debt.DebtLedger]; here we join its
 * input with the accounts (for each account's currency), the main currency (from settings), and the
 * day, and hand everything to the presenter. A rate table from [RateConverter.table] is used to
 * convert amounts to the main currency; where no rate is available the converted amount is absent.
 */
class DebtsViewModel(
    operations: OperationRepository,
    payees: PayeeRepository,
    accounts: AccountRepository,
    settings: SettingsRepository,
    today: TodaySource,
    private val rateConverter: RateConverter,
) : ViewModel() {

    /** The combined repository values the UI state is derived from. */
    private data class Input(
        val operations: List<Operation>,
        val payees: List<Payee>,
        val accounts: List<Account>,
        val main: CurrencyCode?,
        val day: LocalDate,
    )

    /**
     * mapLatest cancels a conversion still running when new input arrives, so only the latest
     * input reaches the state. combine waits until every source has emitted, so the state stays
     * Loading until then.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val state: StateFlow<DebtsUiState> =
        combine(
            // Only debt operations.
            operations.observeOperations(OperationFilter(kind = OperationKind.DEBT)),
            payees.observePayees(),
            accounts.observeAccounts(includeArchived = true),
            settings.observeBudgetSettings(),
            today.observeToday(),
        ) { operationList, payeeList, accountList, budgetSettings, date ->
            Input(operationList, payeeList, accountList, budgetSettings?.mainCurrency, date)
        }.mapLatest { input ->
            // Without a persisted main currency, fall back to AMD.
            val main = input.main ?: RatesCalendar.AMD
            // Archived accounts are included so that debts recorded on them still resolve a
            // currency. If two accounts share an id, the later one's currency wins.
            val currencies = input.accounts.associate { it.id to it.currency }
            val people = DebtLedger.people(input.operations, currencies, input.payees, input.day)

            // Convert each non-main amount to the main currency; null when no rate is available.
            val table = rateConverter.table(currencies.values.toSet() + main, input.day)
            // Main-currency amounts are returned as they are, without a table lookup, so they are
            // never null even when the table has no main-to-main rate.
            val toMain = { amount: Money ->
                if (amount.currency == main) {
                    amount
                } else {
                    // Any result other than Converted becomes null, so the presenter shows no
                    // converted amount for it.
                    when (val conversion = table.convert(amount, main, input.day)) {
                        is Conversion.Converted -> conversion.result
                        else -> null
                    }
                }
            }

            val content = DebtsMapper.content(people, input.operations, currencies, main, toMain, input.day)
            DebtsUiState.Content(content, main, people.isNotEmpty())
        }.stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS),
            initialValue = DebtsUiState.Loading,
        )
}
