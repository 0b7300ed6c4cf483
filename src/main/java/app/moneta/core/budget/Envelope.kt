package app.moneta.core.budget

import app.moneta.core.model.category.CategoryId

/**
 * One category's row of the budget for a month: rolled-over money, this month's allocation, its activity, and what
 * remains as spendable.
 *
 * @property categoryId The category this envelope tracks.
 * @property carryover What rolled into this month from earlier months.
 * @property allocated What was explicitly assigned to the category during this month.
 * @property activity The month's spending and inflows in the category (its budget flows summed up).
 * @property available What is left to spend in the category.
 * @property expected The expected amount, compared against [available].
 */
data class Envelope(
    val categoryId: CategoryId,
    val carryover: Figure,
    val allocated: Figure,
    val activity: Figure,
    val available: Figure,
    val expected: Figure,
) {

    /** Whether the available balance is negative. */
    fun isOverspent(): Boolean = available.total.amountMinor < 0


    /** Whether the expected total exceeds the available balance. */
    val expectedExceedsAvailable: Boolean
        get() = expected.total.amountMinor > available.total.amountMinor
}
