/*
 * Wraps a CardBase, one PlannedView and its payee list into CardData, passing each through
 * unchanged.
 */
package app.moneta.feature.accounts.card

import app.moneta.core.model.payee.Payee
import app.moneta.core.model.recurring.PlannedView

private suspend fun createCardData(
  base: CardBase,
  it: PlannedView,
  members: List<Payee>,
) = CardData(base, it, members)
