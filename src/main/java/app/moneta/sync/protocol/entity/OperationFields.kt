/*
 * Holds one operation's fields as a kotlinx.serialization record whose properties are all nullable
 * and default to null, so a payload may carry any subset of them.
 */
package app.moneta.sync.protocol.entity

import kotlinx.serialization.Serializable

/**
 * Keys absent from the input decode to null, so an absent tagIds stays null rather than an empty
 * list.
 */
@Serializable
data class OperationFields(
    val kind: String? = null,
    val date: String? = null,
    val outcomeAccountId: String? = null,
    val outcomeAmount: Long? = null,
    val incomeAccountId: String? = null,
    val incomeAmount: Long? = null,
    val categoryId: String? = null,
    val payeeId: String? = null,
    val comment: String? = null,
    val recurringOperationId: String? = null,
    val originalPayee: String? = null,
    val originalAmount: Long? = null,
    val originalCurrency: String? = null,
    val conversionSource: String? = null,
    val tagIds: List<String>? = null,
    val externalSource: String? = null,
    val externalId: String? = null,
    val deletedAt: Long? = null,
)
