package app.moneta.feature.budget.ui

import app.moneta.core.designsystem.format.AmountSign
import app.moneta.core.designsystem.format.formatAmount
import app.moneta.core.model.money.sum
import app.moneta.feature.budget.state.EnvelopeUi

/**
 * Варианты подписи под конвертом — от полного к короткому.
 *
 * Расход — сумма отрицательных строк активности с обратным знаком. Если расхода нет, а перенос
 * положителен, подпись говорит о переносе.
 */
internal fun envelopeCaptionVariants(envelope: EnvelopeUi): List<String> {
  val currency = envelope.allocated.total.currency
  // Only negative lines count, negated: lines -300, -200 and +100 give spent 500.
  val spent = -envelope.activity.lines.map { it.amount }.filter { it.amountMinor < 0L }.sum(currency)
  val carried = envelope.carryover?.total
  val total = envelope.allocated.total
  // Carryover wording is used only when nothing was spent and the carryover is positive.
  if (spent.isZero && carried != null && carried.amountMinor > 0L) {
    val short = "перенос ${formatAmount(carried, AmountSign.None, true)}"
    // Full variant first, short one second.
    return listOf("$short + ${formatAmount(total, AmountSign.Auto, true)}", short)
  }
  val short = "расход ${formatAmount(spent, AmountSign.None, true)}"
  return listOf("$short из ${formatAmount(total, AmountSign.Auto, true)}", short)
}
