package app.moneta.feature.accounts.card

import app.moneta.core.model.budget.BudgetSettings
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.rates.RatesCalendar
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** [BudgetSettings] → главная валюта, с дефолтом AMD. */
internal fun Flow<BudgetSettings>.mapCurrencyLocal(): Flow<CurrencyCode> = map { s ->
    s.mainCurrency ?: RatesCalendar.AMD
}
