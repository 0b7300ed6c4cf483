/*
 * Serializable record of one bank's buy and sell rates for a currency on a date.
 */
package app.moneta.sync.protocol.api

import kotlinx.serialization.Serializable

@Serializable
data class BankRateDto(
    val date: String,
    val bank: String,
    val type: String,
    val currency: String,
    val buy: Long? = null,
    val sell: Long? = null,
    val fetchedAt: Long,
)
