package app.moneta.core.budget

import app.moneta.core.model.account.Account
import app.moneta.core.model.budget.BudgetAllocation
import app.moneta.core.model.category.Category
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.operation.Operation
import kotlinx.datetime.LocalDate
import kotlinx.datetime.YearMonth

/** Вход расчёта бюджета – полный набор данных. */
data class BudgetInput(
    /** Валюта бюджета. */
    val mainCurrency: CurrencyCode,
    /** Первый месяц бюджета. */
    val startMonth: YearMonth,
    val accounts: List<Account>,
    val categories: List<Category>,
    val operations: List<Operation>,
    val allocations: List<BudgetAllocation>,
    val rates: RateTable,
    /** Текущая дата. */
    val today: LocalDate,
)
