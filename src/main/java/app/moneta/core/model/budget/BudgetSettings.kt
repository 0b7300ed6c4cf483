/*
 * Budget settings; main currency and start month may each be absent.
 */
package app.moneta.core.model.budget

import app.moneta.core.model.money.CurrencyCode
import kotlinx.datetime.YearMonth

data class BudgetSettings(
    val mainCurrency: CurrencyCode?,
    val startMonth: YearMonth?
)
