package app.moneta.feature.accounts.card

import app.moneta.core.model.operation.Operation

/** Размер порции истории. */
internal const val HISTORY_PAGE_SIZE = 100

/**
 * Первые [limit] операций плоской истории (список отсортирован по дням по убыванию).
 * На границе дней добирает весь день целиком.
 */
internal fun firstDays(
    operations: List<Operation>,
    limit: Int,
): List<Operation> {
    // Also keeps limit - 1 below from indexing past the end.
    if (operations.size <= limit) return operations
    val limitDay = operations[limit - 1].date
    // Keeps the whole boundary day, so the result can exceed limit: dates 5,4,4,3 with limit 2
    // yield three operations.
    return operations.takeWhile { it.date >= limitDay }
}
