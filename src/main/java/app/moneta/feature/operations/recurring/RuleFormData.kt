/*
 * Reference lists offered by a rule form.
 */
package app.moneta.feature.operations.recurring

import app.moneta.core.model.account.Account
import app.moneta.core.model.category.Category
import app.moneta.core.model.payee.Payee
import app.moneta.feature.operations.recurring.logic.RecurringRefs

data class RuleFormData(
  val accounts: List<Account>,
  val categories: List<Category>,
  val payees: List<Payee>,
) {
  /**
   * A getter, so each read builds a new RecurringRefs from the current lists.
   */
  val refs: RecurringRefs get() = RecurringRefs(accounts, categories, payees)
}
