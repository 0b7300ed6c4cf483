/*
 * Binds LenientEnumSerializer to RejectReason, passing its qualified serial name, every entry, and
 * UNKNOWN.
 */
package app.moneta.sync.protocol.api

internal object RejectReasonSerializer : LenientEnumSerializer<RejectReason>(
    "app.moneta.sync.protocol.api.RejectReason",
    RejectReason.entries,
    RejectReason.UNKNOWN,
)
