package app.moneta.feature.accounts.card

import app.moneta.core.model.payee.Payee
import app.moneta.core.model.recurring.PlannedView

/** Слепок + проекция. */
internal data class CardData(
    val base: CardBase,
    val view: PlannedView,
    val payees: List<Payee>,
)
