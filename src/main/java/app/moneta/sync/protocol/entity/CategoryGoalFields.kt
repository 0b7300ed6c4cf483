/*
 * Serializable patch shape for a category goal; every field is optional and defaults to null.
 */
package app.moneta.sync.protocol.entity

import kotlinx.serialization.Serializable

@Serializable
data class CategoryGoalFields(
    val categoryId: String? = null,
    val type: String? = null,
    val amount: Long? = null,
    val currency: String? = null,
    val targetMonth: String? = null,
    val deletedAt: Long? = null,
)
