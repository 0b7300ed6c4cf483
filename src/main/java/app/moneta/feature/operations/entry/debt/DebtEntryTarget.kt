package app.moneta.feature.operations.entry.debt

import app.moneta.core.model.operation.OperationId
import app.moneta.core.model.payee.PayeeId
import app.moneta.core.model.recurring.RecurringOperationId

import kotlinx.datetime.LocalDate

/**
 * What the debt entry screen opens on: a [New] operation, an [Edit] of an existing one,
 * or a [Post] of a recurring occurrence.
 */
sealed interface DebtEntryTarget {
    /** Creates a new debt operation, optionally preselected with a [payeeId] and/or [kind]. */
    data class New(
        val payeeId: PayeeId? = null,
        val kind: DebtEntryKind? = null,
    ) : DebtEntryTarget

    /** Edits the existing operation [id]. */
    data class Edit(
        val id: OperationId,
    ) : DebtEntryTarget

    /**
     * Posts one occurrence of recurring debt template [recurringId] for [occurrenceDate].
     */
    data class Post(
        val recurringId: RecurringOperationId,
        val occurrenceDate: LocalDate,
    ) : DebtEntryTarget
}
