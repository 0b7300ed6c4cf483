package app.moneta.feature.accounts.list

import app.moneta.core.model.account.AccountId
import app.moneta.feature.accounts.logic.AccountItem

// Click handler of an account row: opens the row's account.
internal class AccountsScreenKtRows211(
    private val onOpen: (AccountId) -> Unit,
    private val item: AccountItem,
) : () -> Unit {
    override fun invoke() {
        // Opens the account of the item that was passed in when the handler was built.
        onOpen(item.id)
    }
}
