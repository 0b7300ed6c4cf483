package app.moneta.feature.accounts.card

import app.moneta.core.model.account.Account
import app.moneta.feature.accounts.logic.toInput

/** Writes the account back with its archived flag set to [archived]. */
internal class AccountCardViewModelSetArchived(
    private val viewModel: AccountCardViewModel,
    private val account: Account,
    private val archived: Boolean,
) {
    suspend operator fun invoke() {
        // The named argument targets toInput's archived parameter; the row is keyed by
        // viewModel.accountId.
        viewModel.accounts.update(viewModel.accountId, account.toInput(archived = archived))
    }
}
