package app.moneta.core.analytics.report

import kotlinx.datetime.YearMonth

sealed interface PlanFactReport {
    /** Нет ни одного бюджетного месяца — учёт конвертов ещё не начинался. */
    data object BudgetNotStarted : PlanFactReport

    /**
     * Each envelope's cells and the totals list hold one entry per month, in the same order.
     */
    data class Ready(
        /** ось колонок, от старого к новому. */
        val months: List<YearMonth>,
        /** категории с ненулевым планом или фактом, от больших трат к меньшим. */
        val envelopes: List<EnvelopePlanFact>,
        /** итоги по всем конвертам вместе, по месяцам. */
        val totals: List<PlanFactCell>,
    ) : PlanFactReport
}
