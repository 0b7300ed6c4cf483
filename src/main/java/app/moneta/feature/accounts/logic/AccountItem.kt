package app.moneta.feature.accounts.logic

import app.moneta.core.model.account.AccountId
import app.moneta.core.model.money.Money

/** ViewData строки счёта: [balance] в валюте счёта, [converted] — эквивалент в основной валюте
 * (может отсутствовать). [offBudgetLabel] — показывать метку «вне бюджета». */
data class AccountItem(
    val id: AccountId,
    val name: String,
    val subtitle: String,
    val icon: String,
    val balance: Money,
    val converted: Money?,
    val offBudgetLabel: Boolean,
)
