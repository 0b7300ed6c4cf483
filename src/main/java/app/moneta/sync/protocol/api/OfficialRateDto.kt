package app.moneta.sync.protocol.api

import kotlinx.serialization.Serializable

/** Official rate for a single currency on a specific date. */
@Serializable
public data class OfficialRateDto(
    val date: String,
    val currency: String,
    val rate: Long,
    val source: OfficialRateSource,
    val fetchedAt: Long,
)
