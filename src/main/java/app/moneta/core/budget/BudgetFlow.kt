package app.moneta.core.budget

import app.moneta.core.model.account.AccountId
import app.moneta.core.model.category.CategoryId

/**
 * Одна сумма, ушедшая со счёта или пришедшая на счёт в бюджетном смысле.
 *
 * [categoryId] – категория, которой сумма учтена на счёте (для расхода – сама расходная; для
 *   перевода – категория перевода).
 * [mainAmountMinor] – эквивалент в валюте казны. Заполнен, когда валюта другого плеча перевода
 *   совпадает с валютой казны. Иначе – `null`.
 */
class BudgetFlow(
    val accountId: AccountId,
    val amountMinor: Long,
    val categoryId: CategoryId?,
    val mainAmountMinor: Long?,
)
