package app.moneta.feature.accounts.logic

import app.moneta.core.model.money.Money

/** Группа счетов экрана Счета с итогом секции. */
data class AccountGroup(
    val total: Money,
    val items: List<AccountItem>,
)
