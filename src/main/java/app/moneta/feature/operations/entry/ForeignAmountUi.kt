/*
 * Pairs the original and account amount fields with an optional source line.
 */
package app.moneta.feature.operations.entry

import app.moneta.feature.operations.entry.logic.SourceLine

data class ForeignAmountUi(
  val original: AmountFieldUi,
  val account: AmountFieldUi,
  val source: SourceLine?,
)
