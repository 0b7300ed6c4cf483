package app.moneta.core.analytics.report

import app.moneta.core.model.money.Money

/** Карточка «на каких счетах лежат бюджеты»: число счетов и сумма. */
data class BudgetAccountsPart(val count: Int, val amount: Money)
