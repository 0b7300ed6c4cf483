/*
 * Saves whether an account is included in the budget.
 */
package app.moneta.feature.accounts.card

import app.moneta.core.model.account.Account
import app.moneta.feature.accounts.logic.toInput

private suspend fun AccountCardViewModel.saveBudgetChange(account: Account, on: Boolean) {
  // The write is keyed by the view model's accountId, and the input comes from the given account
  // with includeInBudget set to on.
  accounts.update(accountId, account.toInput(includeInBudget = on))
}
