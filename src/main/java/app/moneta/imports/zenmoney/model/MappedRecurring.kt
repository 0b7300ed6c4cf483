package app.moneta.imports.zenmoney.model

import app.moneta.core.model.recurring.RecurrenceRule
import kotlin.time.Instant
import kotlinx.datetime.LocalDate

/**
 * One mapped recurring scheme, ready to persist as a scheduled operation.
 *
 * [zenId] is the Zenmoney id of the source scheme.
 */
data class MappedRecurring(
    val zenId: String,
    val details: MappedDetails,
    val comment: String?,
    val rule: RecurrenceRule,
    /** The raw Zenmoney `changed` timestamp. */
    val zenChanged: Instant,
    /** Optional date to track the scheme from; null when not set. */
    val trackFrom: LocalDate? = null,
)
