/*
 * Models the debts screen as either loading or showing computed content.
 */
package app.moneta.feature.debts.list

import app.moneta.core.model.money.CurrencyCode
import app.moneta.feature.debts.logic.DebtsContent

/** Состояние экрана «Долги». */
sealed interface DebtsUiState {
    data object Loading : DebtsUiState

    /**
     * Holds the computed debts data and the main currency used for display.
     */
    data class Content(
        val content: DebtsContent,
        val mainCurrency: CurrencyCode,
        /** Есть ли вообще долговые операции. */
        val hasDebts: Boolean,
    ) : DebtsUiState
}
