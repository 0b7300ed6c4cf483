package app.moneta.feature.budget.state

import app.moneta.core.budget.BudgetWarning
import app.moneta.core.model.money.CurrencyCode
import kotlinx.datetime.YearMonth

/**
 * The state of one envelope's month sheet. Either [Ready] with the envelope, still
 * [Loading], [NotConfigured] or [CategoryNotFound].
 */
sealed interface EnvelopeUiState {
    /** Envelope prerequisites are missing. */
    data class NotConfigured(
        val missingMainCurrency: Boolean,
        val missingStartMonth: Boolean,
    ) : EnvelopeUiState

    /** No budget category with the requested id. */
    data object CategoryNotFound : EnvelopeUiState

    /**
     * Initial value of state until the combined sources first emit.
     */
    data object Loading : EnvelopeUiState

    /** @param isBeforeStart the month lies before the budget's start month — read-only. */
    data class Ready(
        val month: YearMonth,
        val mainCurrency: CurrencyCode,
        val isBeforeStart: Boolean,
        val envelope: EnvelopeUi,
        val warnings: List<BudgetWarning>,
        val names: BudgetNames,
    ) : EnvelopeUiState {
        /**
         * Editing depends only on the month's position: months before the budget's start month
         * stay read-only.
         */
        val canEdit: Boolean get() = !isBeforeStart
    }
}
