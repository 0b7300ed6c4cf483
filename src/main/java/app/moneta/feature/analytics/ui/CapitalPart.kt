/*
 * Holds one labelled amount with its display sign and an optional note.
 */
package app.moneta.feature.analytics.ui

import app.moneta.core.designsystem.format.AmountSign
import app.moneta.core.model.money.Money

internal class CapitalPart(
    val name: String,
    val note: String?,
    val amount: Money,
    val sign: AmountSign,
)
