/*
 * Holds one bank's buy and sell rates for a currency on a date, where either rate may be null.
 */
package app.moneta.core.database

data class Bank_rate(
    val date: Long,
    val bank: String,
    val type: String,
    val currency: String,
    val buy: Long?,
    val sell: Long?,
    val fetched_at: Long,
)
