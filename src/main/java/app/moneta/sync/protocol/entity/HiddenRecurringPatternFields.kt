/*
 * Serializable payload carrying only an optional deletion time, null by default.
 */
package app.moneta.sync.protocol.entity

import kotlinx.serialization.Serializable

@Serializable
data class HiddenRecurringPatternFields(
    val deletedAt: Long? = null,
)
