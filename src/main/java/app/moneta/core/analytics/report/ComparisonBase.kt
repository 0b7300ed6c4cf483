package app.moneta.core.analytics.report

/**
 * База сравнения периода: текущий vs прошлый период, vs среднее за 3,
 * vs тот же отрезок год назад.
 */
public enum class ComparisonBase {
    /** Предыдущий период. */
    PREVIOUS,

    /** Среднее за 3 предыдущих периода. */
    AVERAGE_3,

    /** Тот же отрезок год назад. */
    YEAR_AGO,
}
