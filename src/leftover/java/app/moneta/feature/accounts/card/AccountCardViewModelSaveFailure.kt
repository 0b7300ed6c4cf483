package app.moneta.feature.accounts.card

import app.moneta.core.model.account.Account
import app.moneta.core.model.account.AccountInput
import app.moneta.core.model.account.PaymentSystem
import app.moneta.core.model.rate.Bank
import app.moneta.feature.accounts.logic.AccountForm

/**
 * Saves the edited account in order: the account row, then its rate
 * settings, then the count-in-savings flag when the form changed it.
 */
internal class AccountCardViewModelSaveFailure(
    private val viewModel: AccountCardViewModel,
    private val input: AccountInput,
    private val bank: Bank?,
    private val paymentSystem: PaymentSystem?,
    private val form: AccountForm,
    private val account: Account,
) {
    suspend operator fun invoke() {
        // The account row is written first; if it throws, rate settings and savings flag are never
        // written.
        viewModel.accounts.update(viewModel.accountId, input)
        viewModel.accounts.updateRateSettings(viewModel.accountId, bank, paymentSystem)
        val newSavings = form.savingsOn()
        // The savings write is skipped when the form left the flag unchanged.
        if (newSavings != account.countInSavings) {
            viewModel.accounts.updateCountInSavings(viewModel.accountId, newSavings)
        }
    }
}
