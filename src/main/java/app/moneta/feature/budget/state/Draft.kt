package app.moneta.feature.budget.state

import app.moneta.core.model.money.Money

/**
 * Драфт поля. [value] — текущий ввод, [known] — уже известные значения. [written] — запись прошла.
 */
data class Draft(val value: Money, val known: Set<Money>, val written: Boolean = false)
