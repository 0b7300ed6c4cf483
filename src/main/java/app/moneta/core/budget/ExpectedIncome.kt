package app.moneta.core.budget

import app.moneta.core.model.money.Money
import kotlinx.datetime.LocalDate

/**
 * Money planned to arrive within a month: the expected inflows and their total.
 */
data class ExpectedIncome(
    val items: List<ExpectedInflow>,
    val total: Money?,
) {
    /**
     * The calculator returns this whenever no inflow qualifies, so a null total marks a month with
     * nothing planned.
     */
    companion object {
        /** A month with nothing planned in it. */
        val NONE: ExpectedIncome = ExpectedIncome(emptyList(), null)
    }
}

/** The day this income is expected — the operation's own date, or the recurring occurrence's date. */
val ExpectedInflow.date: LocalDate
    get() = when (val s = source) {
        is InflowSource.FromOperation -> s.operation.date
        is InflowSource.FromRecurring -> s.date
    }
