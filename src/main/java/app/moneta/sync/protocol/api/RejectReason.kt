/*
 * Enum of rejection reasons, encoded and decoded through RejectReasonSerializer, which hands
 * UNKNOWN to its LenientEnumSerializer base.
 */
package app.moneta.sync.protocol.api

import kotlinx.serialization.Serializable

@Serializable(with = RejectReasonSerializer::class)
enum class RejectReason {
    UNKNOWN_FIELD,
    INVALID_VALUE,
    INCOMPLETE_GROUP,
    MISSING_META,
    INVALID_ID,
    NOT_SYNCED,
    UNKNOWN,
}
