/*
 * Holds one balance, stored as a Long, for an id and currency.
 */
package app.moneta.core.database

data class AccountBalances(
    val id: String,
    val currency: String,
    val balance: Long,
)
