package app.moneta.feature.accounts.logic

import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.Money

/** Всё для главного экрана: строка-сводка + сгруппированный список. */
data class AccountsSummary(
    /** Σ по видимым счетам (в бюджете и вне его), может быть < 0. Без долгов. */
    val total: Money,
    val inBudget: AccountGroup,
    val offBudget: AccountGroup,
    /** Архивные счета. */
    val hidden: List<AccountItem>,
    val missingRates: Set<CurrencyCode>,
    /** Подпись об использованных курсах; null, если пересчёта не было. */
    val ratesCaption: String?,
    /**
     * «Долги» — контрагенты целиком, в основной валюте. `null`, если список контрагентов пуст.
     * НЕ входят в [total].
     */
    val debts: DebtsGroup? = null,
)
