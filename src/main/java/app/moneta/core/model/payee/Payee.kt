package app.moneta.core.model.payee

import app.moneta.core.model.common.ExternalRef
import app.moneta.core.model.common.RecordMeta

/** A counterparty / merchant entity. */
public data class Payee(
    val id: PayeeId,
    val name: String,
    val externalRef: ExternalRef?,
    val meta: RecordMeta,
)
