/*
 * Derives the numbers an envelope editor shows from the envelope's UI model, the free amount and
 * last month's spend.
 */
package app.moneta.feature.budget.state

import app.moneta.core.model.money.Money
import app.moneta.core.model.money.sum

/** Цифры конверта для экрана правки. */
internal data class EnvelopeEditFigures(
  val was: Money,
  val available: Money,
  val carryover: Money,
  val spent: Money,
  val refunds: Money,
  val free: Money,
  val lastMonthSpent: Money?,
) {
  companion object {
    fun of(envelope: EnvelopeUi, free: Money, lastMonthSpent: Money?): EnvelopeEditFigures {
      // Zero defaults and sums use the free amount's currency.
      val currency = free.currency
      val lines = envelope.activity.lines.map { it.amount }
      // A missing available falls back to allocated plus activity total. Spent negates the sum of
      // negative lines, so lines −30, −20 and +5 give spent 50 and refunds 5.
      return EnvelopeEditFigures(
        was = envelope.allocated.total,
        available = envelope.available?.total ?: (envelope.allocated.total + envelope.activity.total),
        carryover = envelope.carryover?.total ?: Money.zero(currency),
        spent = lines.filter { it.amountMinor < 0 }.sum(currency).unaryMinus(),
        refunds = lines.filter { it.amountMinor > 0 }.sum(currency),
        free = free,
        lastMonthSpent = lastMonthSpent,
      )
    }
  }
}
