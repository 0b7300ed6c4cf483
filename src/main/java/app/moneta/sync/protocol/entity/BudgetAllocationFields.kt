/*
 * Carries a budget allocation's fields as a serializable record, each nullable and defaulting to
 * null.
 */
package app.moneta.sync.protocol.entity

import kotlinx.serialization.Serializable

/**
 * When decoding, any missing key takes its null default instead of failing.
 */
@Serializable
data class BudgetAllocationFields(
    val categoryId: String? = null,
    val month: String? = null,
    val amount: Long? = null,
    val currency: String? = null,
    val externalSource: String? = null,
    val externalId: String? = null,
    val deletedAt: Long? = null,
)
