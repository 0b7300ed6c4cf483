package app.moneta.feature.budget.ui

import app.moneta.core.model.recurring.RecurringOperationId
import kotlinx.datetime.LocalDate

/**
 * Ничего не делающий обработчик повторяющейся операции на дату.
 */
internal object RecurringDateIgnored : (RecurringOperationId, LocalDate) -> Unit {

    /**
     * Both arguments are discarded, so calling this has no effect.
     */
    override fun invoke(id: RecurringOperationId, date: LocalDate) = Unit
}
