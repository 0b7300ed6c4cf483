/*
 * Carries a recurring operation's fields as one serializable data class, where every value, from
 * accounts and amounts to scheduling and external identifiers, may be absent.
 */
package app.moneta.sync.protocol.entity

import kotlinx.serialization.Serializable

/**
 * Because every property defaults to null, decoding accepts input that omits any field and leaves
 * it null.
 */
@Serializable
data class RecurringOperationFields(
    val kind: String? = null,
    val outcomeAccountId: String? = null,
    val outcomeAmount: Long? = null,
    val incomeAccountId: String? = null,
    val incomeAmount: Long? = null,
    val categoryId: String? = null,
    val payeeId: String? = null,
    val comment: String? = null,
    val startDate: String? = null,
    val endDate: String? = null,
    val intervalUnit: String? = null,
    val intervalStep: Int? = null,
    val weekdays: List<Int>? = null,
    val monthDay: Int? = null,
    val occurrenceCount: Int? = null,
    val trackFrom: String? = null,
    val externalSource: String? = null,
    val externalId: String? = null,
    val deletedAt: Long? = null
)
