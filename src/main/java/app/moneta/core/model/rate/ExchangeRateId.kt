package app.moneta.core.model.rate

import kotlin.uuid.Uuid

/** Typed identifier for [ExchangeRate] entries. */
@JvmInline
public value class ExchangeRateId(
    public val value: Uuid,
)
