package app.moneta.feature.budget.ui

import app.moneta.core.model.category.CategoryId

import kotlinx.datetime.YearMonth

/**
 * Инлайн-правка суммы конверта за месяц.
 *
 * [text] — введённый текст, [fresh] — правка открылась только что.
 */
data class EnvelopeEdit(
  val categoryId: CategoryId,
  val month: YearMonth,
  val text: String,
  val fresh: Boolean = true,
)
