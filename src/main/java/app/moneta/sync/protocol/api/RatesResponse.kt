/*
 * Serializable payload carrying official and bank rate lists alongside a Long after value and a
 * hasMore flag.
 */
package app.moneta.sync.protocol.api

import kotlinx.serialization.Serializable

@Serializable
data class RatesResponse(
    val official: List<OfficialRateDto>,
    val bank: List<BankRateDto>,
    val after: Long,
    val hasMore: Boolean,
)
