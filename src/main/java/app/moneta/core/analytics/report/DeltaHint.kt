package app.moneta.core.analytics.report

import app.moneta.core.model.recurring.RecurringPatternKey
import kotlinx.datetime.LocalDate

/**
 * Explains why a category grew. Decreased categories carry no hint.
 */
public sealed interface DeltaHint {
    /** Цена регулярного платежа изменилась с [since]. */
    public data class PriceIncrease(
        val patternKey: RecurringPatternKey,
        val since: LocalDate,
    ) : DeltaHint
    /** Категории в базе не было. */
    public data object NewCategory : DeltaHint
}
