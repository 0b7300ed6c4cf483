package app.moneta.core.model.payee

import kotlin.uuid.Uuid

/** Typed payee identifier. */
@JvmInline
public value class PayeeId(public val value: Uuid)
