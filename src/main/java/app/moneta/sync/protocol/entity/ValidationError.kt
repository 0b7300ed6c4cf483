package app.moneta.sync.protocol.entity

import app.moneta.sync.protocol.api.RejectReason

/** A validation failure: the reject reason plus a detail message. */
data class ValidationError(
    val reason: RejectReason,
    val detail: String,
)
