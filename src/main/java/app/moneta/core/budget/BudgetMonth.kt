package app.moneta.core.budget

import app.moneta.core.model.money.CurrencyCode
import kotlinx.datetime.YearMonth

/**
 * View consumed by the UI of one calculated month.
 *
 * Two kinds of months — [Active] and [BeforeStart]. [month], [mainCurrency], [startMonth]
 * and [warnings] are available for both and are declared in the base contract.
 */
sealed interface BudgetMonth {
    val month: YearMonth
    /**
     * Every Figure of the month is expressed in this currency; expected payments keep their own
     * amounts beside the converted ones.
     */
    val mainCurrency: CurrencyCode

    /**
     * First month of the calculated budget period.
     */
    val startMonth: YearMonth
    /**
     * For Active this also carries allocation-rate warnings of later months, so it is not limited
     * to [month].
     */
    val warnings: List<BudgetWarning>

    /**
     * Budget-period month starting from [startMonth] (including itself).
     */
    data class Active(
        override val month: YearMonth,
        override val mainCurrency: CurrencyCode,
        override val startMonth: YearMonth,
        val free: Figure,
        val envelopes: List<Envelope>,
        override val warnings: List<BudgetWarning>,
    ) : BudgetMonth

    /**
     * History month before [startMonth].
     *
     * Only reference data of allocations and activity is shown here; there is no carryover,
     * balance or free figure.
     */
    data class BeforeStart(
        override val month: YearMonth,
        override val mainCurrency: CurrencyCode,
        override val startMonth: YearMonth,
        val envelopes: List<ReferenceEnvelope>,
        override val warnings: List<BudgetWarning>,
    ) : BudgetMonth
}
