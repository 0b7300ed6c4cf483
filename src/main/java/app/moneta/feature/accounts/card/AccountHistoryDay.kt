/*
 * Pairs one day's header text with that day's account history rows.
 */
package app.moneta.feature.accounts.card

data class AccountHistoryDay(
    val header: String,
    val rows: List<AccountOperationRow>,
)
