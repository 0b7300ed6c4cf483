package app.moneta.feature.budget.state

import app.moneta.core.model.money.Money

/**
 * The "Ожидаемые поступления" block: the income expected this Month, shown the same way whether a
 * row comes from an Operation or a Recurrence.
 *
 * [total] is the sum of the listed [rows]; [freeAfter] is the Free position once that income is in;
 * [verdict] is [ExpectedVerdict.Covers] or [ExpectedVerdict.Short], or `null` when there is none.
 */
data class ExpectedIncomeUi(
    val total: Money,
    val rows: List<ExpectedRowUi>,
    val freeAfter: Money,
    /** The verdict after the expected income lands; `null` when there is none. */
    val verdict: ExpectedVerdict?,
)
