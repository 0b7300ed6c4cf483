/*
 * Drives the screen for one debt counterparty by merging debt operations, payees, accounts
 * (archived included) and the current date into one UI state. Rename and delete each run as a
 * one-shot coroutine. Their outcomes go out through two buffered channels that are exposed as
 * flows: text messages for failures, and a close signal after a successful delete.
 */
package app.moneta.feature.debts.person

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.moneta.core.model.common.DomainException
import app.moneta.core.model.common.TodaySource
import app.moneta.core.model.debt.DebtLedger
import app.moneta.core.model.debt.DebtPerson
import app.moneta.core.model.operation.OperationFilter
import app.moneta.core.model.operation.OperationKind
import app.moneta.core.model.payee.PayeeId
import app.moneta.core.model.repository.AccountRepository
import app.moneta.core.model.repository.OperationRepository
import app.moneta.core.model.repository.PayeeRepository
import app.moneta.feature.debts.logic.DebtPersonMapper
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Keeps the upstream combine running for five seconds after the last subscriber leaves, so a brief
 * gap in collection does not restart it.
 */
private const val STOP_TIMEOUT_MILLIS = 5_000L

const val HAS_OPERATIONS_MESSAGE = "Сначала удалите операции с этим человеком"

class DebtPersonViewModel(
    private val payeeId: PayeeId,
    operations: OperationRepository,
    private val payees: PayeeRepository,
    accounts: AccountRepository,
    today: TodaySource,
) : ViewModel() {

    val state: StateFlow<DebtPersonUiState> = combine(
        operations.observeOperations(
            OperationFilter(kind = OperationKind.DEBT),
        ),
        payees.observePayees(),
        accounts.observeAccounts(includeArchived = true),
        today.observeToday(),
    ) { ops, payeeList, accountList, todayDate ->
        val payee = payeeList.firstOrNull { it.id == payeeId } ?: return@combine DebtPersonUiState.NotFound
        // Maps account id to currency, including archived accounts, so operations on those
        // accounts are covered too.
        val currencies = buildMap { accountList.forEach { put(it.id, it.currency) } }
        val person = DebtLedger
            .people(ops, currencies, payeeList, todayDate)
            .firstOrNull { it.payeeId == payeeId }
            ?: DebtPerson(payeeId, payee.name, emptyList(), todayDate)
        val history = DebtLedger.history(ops, currencies, payeeId)
        DebtPersonMapper.ui(person, history, buildMap { accountList.forEach { put(it.id, it.name) } }, todayDate).let(
            DebtPersonUiState::Content,
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS), DebtPersonUiState.Loading)

    private val messageChannel = Channel<String>(Channel.BUFFERED)
    private val closedChannel = Channel<Unit>(Channel.BUFFERED)
    /**
     * Each channel element reaches only one collector and is consumed once.
     */
    val messages: Flow<String> = messageChannel.receiveAsFlow()
    val closed: Flow<Unit> = closedChannel.receiveAsFlow()

    fun rename(name: String) {
        viewModelScope.launch {
            try {
                // The narrower InvalidInput catch comes before DomainException, so the specific
                // prompt can be shown.
                payees.rename(payeeId, name.trim())
            } catch (_: DomainException.InvalidInput) {
                messageChannel.send("Введите имя")
            } catch (_: DomainException) {
                messageChannel.send("Не удалось переименовать")
            }
        }
    }

    fun delete() {
        viewModelScope.launch {
            try {
                payees.delete(payeeId)
                // Sent only if delete returns without throwing.
                closedChannel.send(Unit)
            } catch (_: DomainException.Conflict) {
                messageChannel.send(HAS_OPERATIONS_MESSAGE)
            } catch (_: DomainException) {
                messageChannel.send("Не удалось удалить")
            }
        }
    }
}
