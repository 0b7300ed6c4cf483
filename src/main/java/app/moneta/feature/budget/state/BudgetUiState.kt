/*
 * Models the budget screen as one of three states: still loading, missing setup, or a ready month
 * with its figures, envelopes, groups and warnings. Callers branch on the sealed type.
 */
package app.moneta.feature.budget.state

import app.moneta.core.budget.BudgetWarning
import app.moneta.core.budget.Figure
import app.moneta.core.model.money.CurrencyCode
import kotlinx.datetime.YearMonth

sealed interface BudgetUiState {
  data object Loading : BudgetUiState

  /**
   * Each flag marks one required setting that is still absent. Both flags may be true at once.
   */
  data class NotConfigured(
    val missingMainCurrency: Boolean,
    val missingStartMonth: Boolean,
  ) : BudgetUiState

  data class Ready(
    val month: YearMonth,
    val startMonth: YearMonth,
    val mainCurrency: CurrencyCode,
    /** месяц до стартовой границы — всё кроме чтения заморожено */
    val isBeforeStart: Boolean,
    val free: Figure?,
    val groups: List<EnvelopeGroupUi>,
    val envelopes: List<EnvelopeUi>,
    val warnings: List<BudgetWarning>,
    val names: BudgetNames,
    /** блок ожиданий; может отсутствовать */
    val expected: ExpectedIncomeUi? = null,
  ) : BudgetUiState {
    /**
     * Editing is allowed only from the start month on. Earlier months are read-only.
     */
    val canEdit: Boolean get() = !isBeforeStart
  }
}
