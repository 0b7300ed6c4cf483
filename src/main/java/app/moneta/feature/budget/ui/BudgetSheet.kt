package app.moneta.feature.budget.ui

import app.moneta.core.model.category.CategoryId

/** Какой лист бюджета сейчас открыт. */
sealed interface BudgetSheet {
  /** «Свободные деньги». */
  data object Free : BudgetSheet

  /** Лист конверта категории. */
  data class Envelope(val categoryId: CategoryId) : BudgetSheet

  /** «Ожидаемые поступления». */
  data object Expected : BudgetSheet
}
