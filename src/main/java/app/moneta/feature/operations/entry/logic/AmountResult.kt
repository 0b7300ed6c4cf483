package app.moneta.feature.operations.entry.logic

/** Итог вычисления выражения суммы. */
sealed interface AmountResult {
    /** Сумма в минорных единицах. */
    data class Value(val minor: Long) : AmountResult

    /** Все операнды пусты. */
    data object Empty : AmountResult

    /** Итог после всех операторов ≤ 0. */
    data object NotPositive : AmountResult

    /** Сумма выражения вышла за пределы диапазона [Long] — переполнение, а не «неположительно». */
    data object TooLarge : AmountResult
}
