package app.moneta.feature.accounts.card

import app.moneta.core.model.account.Account
import app.moneta.feature.accounts.logic.toInput

/** Writes the account back with its budget flag set to [on]. */
internal class AccountCardViewModelBudgetFlagUpdate(
    private val viewModel: AccountCardViewModel,
    private val account: Account,
    private val on: Boolean,
) {
    suspend operator fun invoke() {
        // Writes under viewModel.accountId, not account.id; the input comes from [account] and
        // [on].
        viewModel.accounts.update(viewModel.accountId, account.toInput(on))
    }
}
