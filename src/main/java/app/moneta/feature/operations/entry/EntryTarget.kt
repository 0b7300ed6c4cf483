package app.moneta.feature.operations.entry

import app.moneta.core.model.operation.OperationId
import app.moneta.core.model.recurring.RecurringOperationId

import kotlinx.datetime.LocalDate

/**
 * Where the entry screen is operating: an existing operation being edited, a brand-new one,
 * or a recurring occurrence being posted.
 */
sealed interface EntryTarget {
    /**
     * An object, since a new entry carries no data.
     */
    data object New : EntryTarget
    data class Edit(val id: OperationId) : EntryTarget
    /**
     * Needs both the recurring id and the occurrence date to identify a single occurrence to post.
     */
    data class Post(val recurringId: RecurringOperationId, val occurrenceDate: LocalDate) : EntryTarget
}
