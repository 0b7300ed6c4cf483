/*
 * Plain value row for one month's flow; only category_id and amount may be null.
 */
package app.moneta.core.database

data class BudgetFlows(
    val month: Long,
    val kind: String,
    val direction: String,
    val category_id: String?,
    val currency: String,
    val amount: Long?,
)
