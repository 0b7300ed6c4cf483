package app.moneta.feature.budget.state

import app.moneta.core.designsystem.mapping.CategoryVisual
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.money.Money

/**
 * Строка категории в «Распределении».
 */
data class AllocateRow(
    val categoryId: CategoryId,
    val name: String,
    val visual: CategoryVisual,
    /** Распределено в месяц. */
    val allocated: Money,
    /** Доступно. Минус = перерасход. */
    val available: Money,
    /** Потрачено в прошлом месяце — для подписи и чипа «как в …». null — трат не было. */
    val lastMonthSpent: Money?,
    /** Введённое значение ещё ждёт подтверждения записи. */
    val pending: Boolean = false,
    /** Строку правили вручную. */
    val typed: Boolean = false,
) : AllocateItem {

    /** Перерасход для чипа «покрыть»; null, если его нет. */
    val overspending: Money? get() = available.takeIf { it.amountMinor < 0 }?.unaryMinus()
}
