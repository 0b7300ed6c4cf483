package app.moneta.core.budget

import app.moneta.core.model.money.CurrencyCode

/** A category's journal for one month, grouped by how it affected the envelope. */
internal class EnvelopeData(
    val carryover: List<BreakdownLine>,
    val allocated: List<BreakdownLine>,
    val activity: List<BreakdownLine>,
) {
    /**
     * True when no journal line falls into any of the three groups.
     */
    fun isEmpty(): Boolean =
        carryover.isEmpty() && allocated.isEmpty() && activity.isEmpty()

    /** The balance on hand in minor units: rollover plus this month's allocation plus its activity. */
    fun available(currency: CurrencyCode): Long =
        Figure.of(currency, carryover + allocated + activity).total.amountMinor

    companion object {
        /**
         * Shared instance for a category with no journal lines in the month.
         */
        val EMPTY: EnvelopeData = EnvelopeData(emptyList(), emptyList(), emptyList())
    }
}
