package app.moneta.sync.protocol.entity

import kotlinx.serialization.Serializable

/** An exchange rate for a date. All fields are optional. */
@Serializable
data class ExchangeRateFields(
    val date: String? = null,
    val baseCurrency: String? = null,
    val quoteCurrency: String? = null,
    val rate: Long? = null,
    val source: String? = null,
    val deletedAt: Long? = null,
)
