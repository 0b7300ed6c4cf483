package app.moneta.feature.accounts.editor

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.moneta.core.model.account.countsInSavingsByDefault
import app.moneta.core.model.common.DomainException
import app.moneta.core.model.repository.AccountRepository
import app.moneta.core.model.repository.SettingsRepository
import app.moneta.core.rates.RatesCalendar
import app.moneta.feature.accounts.logic.AccountErrors
import app.moneta.feature.accounts.logic.AccountForm
import app.moneta.feature.accounts.logic.AccountFormResult

import kotlin.time.Clock

import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Drives the account editor for creating an account. Reports save outcomes as messages so
 * the screen hosts the snackbar, and emits on [closed] when a save ends the flow.
 */
internal class AccountEditorViewModel(
    private val accounts: AccountRepository,
    settings: SettingsRepository,
    private val clock: Clock,
) : ViewModel() {

    /** Outcome messages for the host screen's snackbar (validation / save failures). */
    private val messageChannel = Channel<String>(Channel.BUFFERED)

    /**
     * Emits once per completed save. Buffered so a close fired with no active collector
     * (e.g. the screen just left composition) is held and delivered to the next collector
     * rather than dropped on the floor.
     */
    private val closedChannel = Channel<Unit>(Channel.BUFFERED)

    /** Blank-form ready state. Resolves once settings load. */
    val state: StateFlow<AccountEditorUiState> =
        settings.observeBudgetSettings()
            .map { current ->
                AccountEditorUiState.Ready(
                    AccountForm.blank(current?.mainCurrency ?: RatesCalendar.AMD, RatesCalendar.today(clock)),
                )
            }
            .distinctUntilChanged()
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS),
                initialValue = AccountEditorUiState.Loading,
            )

    /**
     * receiveAsFlow hands each message to a single collector rather than broadcasting it.
     */
    val messages = messageChannel.receiveAsFlow()

    val closed = closedChannel.receiveAsFlow()

    /** Guards save against a fast double-tap producing two accounts. */
    private var saving = false

    /**
     * Validates [form] and creates the account. On success, also applies the bank-rate
     * settings when any are set, and records the savings flag when it differs from the
     * account type's default. [messages] gets a message on failure; [closed] emits on success.
     */
    fun save(form: AccountForm) {
        if (saving) return
        // Only the first validation error is shown.
        when (val result = form.validate()) {
            is AccountFormResult.Invalid -> messageChannel.trySend(result.errors.first().text)
            is AccountFormResult.Valid -> {
                // Set before launching so a second tap during create sees it; an invalid form
                // never sets it, so the user can correct and resubmit.
                saving = true
                viewModelScope.launch {
                    var created = false
                    try {
                        val id = accounts.create(result.input)
                        created = true
                        val (ratesBank, ratesSystem) = form.rateSettings()
                        // Both null means no bank-rate settings were chosen, so the update is
                        // skipped.
                        if (ratesBank != null || ratesSystem != null) {
                            accounts.updateRateSettings(id, ratesBank, ratesSystem)
                        }
                        val savings = form.savingsOn()
                        // Written only when it differs from the type's default, so a default
                        // account needs no second write.
                        if (savings != form.type.countsInSavingsByDefault()) {
                            accounts.updateCountInSavings(id, savings)
                        }
                        // The flag is never cleared on success, so any further save calls after
                        // close are ignored.
                        closedChannel.send(Unit)
                    } catch (e: DomainException) {
                        // Only a DomainException before the account exists re-enables save,
                        // letting the user retry after reading the message.
                        if (!created) saving = false
                        messageChannel.send(AccountErrors.forSave(e))
                    }
                }
            }
        }
    }

    private companion object {
        /**
         * Keeps settings observation alive 5 s after the last subscriber leaves, so short gaps do
         * not restart it.
         */
        const val STOP_TIMEOUT_MILLIS = 5_000L
    }
}
