/*
 * Holds app-specific colors beyond the Material scheme, covering amounts, budgets, planned items
 * and charts, plus per-category and per-tag palettes looked up by enum.
 */
package app.moneta.core.designsystem.theme

import androidx.compose.ui.graphics.Color

data class ExtendedColors(
  val amountIncome: Color,
  val amountExpense: Color,
  val amountTransfer: Color,
  val budgetOk: Color,
  val budgetWarn: Color,
  val budgetOver: Color,
  val planned: Color,
  val plannedContainer: Color,
  val onPlannedContainer: Color,
  val chartIncome: Color,
  val chartExpense: Color,
  val chartHeat: List<Color>,
  val onChartStrong: Color,
  private val categories: List<Color>,
  private val tags: List<Color>,
) {
  /**
   * Both lookups index by enum ordinal, so each list needs one entry per constant in declaration
   * order, and a shorter list throws IndexOutOfBoundsException.
   */
  fun category(color: CategoryColor): Color = categories[color.ordinal]

  fun tag(color: TagColor): Color = tags[color.ordinal]
}
