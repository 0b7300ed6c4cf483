package app.moneta.core.analytics.report

import app.moneta.core.analytics.AnalyticsBook
import app.moneta.core.analytics.AnalyticsPeriod
import app.moneta.core.analytics.FlowType
import app.moneta.core.analytics.plusMonths
import app.moneta.core.analytics.signedExpense
import app.moneta.core.budget.BudgetMonth
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.money.Money
import kotlin.math.abs
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.YearMonth
import kotlinx.datetime.daysUntil
import kotlinx.datetime.plus
import kotlinx.datetime.yearMonth

/**
 * cumulative and baseCumulative share one index. baseThroughDay, baseDate and delta may be null,
 * so readers must handle a missing baseline.
 */
data class PaceReport(
    val month: YearMonth,
    val through: LocalDate,
    val elapsedRatio: Double,
    val spent: Money,
    val cumulative: List<Money>,
    val base: PaceBase,
    /** How many previous months fed [baseCumulative]. */
    val baseMonthsUsed: Int,
    /** Baseline curve, same indexing as [cumulative]. */
    val baseCumulative: List<Money>,
    /** The baseline at the matching day of month. */
    val baseThroughDay: Money?,
    val baseDate: LocalDate?,
    /** Standing against the baseline. */
    val delta: Delta?,
    val envelopes: List<EnvelopePace>,
)

/**
 * Measured in fraction units: 0.1 is ten percentage points between spent share and elapsed share.
 */
public const val PACE_EVEN_TOLERANCE: Double = 0.1
/**
 * Flags an envelope once its spend exceeds 90% of its allocation, whatever the pace.
 */
public const val PACE_WARNING_RATIO: Double = 0.9

/**
 * Whole-budget burn pace for [period]'s last month: current spend line vs. the
 * base's reference line, both cumulative per day, with the day-for-day delta.
 */
public fun AnalyticsBook.pace(
    period: AnalyticsPeriod,
    base: PaceBase = PaceBase.PREVIOUS_MONTH,
): PaceReport {
    val month = period.lastMonth
    val daysInMonth = month.lastDay.day
    val elapsed = elapsedDays(month)
    val through = if (elapsed == 0) month.firstDay else month.firstDay.plus(elapsed - 1, DateTimeUnit.DAY)
    // For example, 15 of 30 days gives 0.5.
    val fraction = elapsed.toDouble() / daysInMonth

    val spendDaily = dailyNet(month)
    val spentCumulative = spendDaily.cumulativeUntil(elapsed)
    val basis = paceBase(month, base)
    val spentToDate = spentCumulative.lastOrNull() ?: 0L
    // Null when the month has not started (index -1) or when no reference month lies within
    // history.
    val basisSpentToDate = basis.cumulative.getOrNull(elapsed - 1)

    val budgetLedger = ledger(month)
    val activeMonth = budgetLedger?.month(month) as? BudgetMonth.Active
    val rows = activeMonth?.envelopes.orEmpty().mapNotNull { envelope ->
        val allocated = envelope.allocated.total.amountMinor
        // Negated so that outflows show as positive spend.
        val spent = -envelope.activity.total.amountMinor
        // Envelopes with neither allocation nor spend are left out.
        if (allocated == 0L && spent == 0L) return@mapNotNull null
        // Zero or negative allocation gives no ratio, so the status becomes NO_ALLOCATION and over
        // stays false.
        val spentRatio = if (allocated > 0) spent.toDouble() / allocated else null
        EnvelopePace(
            categoryId = envelope.categoryId,
            allocated = money(allocated),
            spent = money(spent),
            spentRatio = spentRatio,
            elapsedRatio = fraction,
            status = when {
                spentRatio == null -> PaceStatus.NO_ALLOCATION
                // EVEN is tested first, so a ratio just above the fraction still counts as even.
                // With fraction 0.5, a ratio of 0.58 is EVEN and 0.65 is FASTER.
                abs(spentRatio - fraction) <= PACE_EVEN_TOLERANCE -> PaceStatus.EVEN
                spentRatio > fraction -> PaceStatus.FASTER
                else -> PaceStatus.SLOWER
            },
            isWarning = spentRatio?.let { it > PACE_WARNING_RATIO } ?: false,
        )
    }

    // The basis month's day matching today, clamped to that month's length.
    val baseDate = basis.baseDate
    // Only the previous-month base carries a date. With 31 elapsed days against a 28-day February,
    // this lands on its 28th.
    val basisToday = if (baseDate != null && elapsed != 0) {
        baseDate.plus(minOf(elapsed, baseDate.yearMonth.lastDay.day) - 1, DateTimeUnit.DAY)
    } else {
        null
    }

    return PaceReport(
        month,
        through,
        fraction,
        money(spentToDate),
        spentCumulative.map { money(it) },
        base,
        basis.monthsUsed,
        basis.cumulative.map { money(it) },
        basisSpentToDate?.let { money(it) },
        basisToday,
        basisSpentToDate?.let { delta(it, spentToDate) },
        rows,
    )
}

/**
 * Drill-down for one envelope: its current and basis cumulative series, with
 * what is left of its allocation. Null when the month has no active budget.
 */
public fun AnalyticsBook.envelopePace(
    categoryId: CategoryId,
    period: AnalyticsPeriod,
    base: PaceBase = PaceBase.PREVIOUS_MONTH,
): EnvelopePaceDetail? {
    val month = period.lastMonth
    val budgetLedger = ledger(month) ?: return null
    val activeMonth = budgetLedger.month(month) as? BudgetMonth.Active ?: return null
    val envelope = activeMonth.envelopes.firstOrNull { it.categoryId == categoryId }
    // A category without an envelope reports zero allocated and zero spent.
    val allocated = envelope?.allocated?.total?.amountMinor ?: 0L
    val spent = -(envelope?.activity?.total?.amountMinor ?: 0L)
    val elapsed = elapsedDays(month)
    val basis = paceBase(month, base, categoryId)

    return EnvelopePaceDetail(
        categoryId,
        money(allocated),
        money(spent),
        dailyNet(month, categoryId).cumulativeUntil(elapsed).map { money(it) },
        basis.cumulative.map { money(it) },
        basis.cumulative.getOrNull(elapsed - 1)?.let { money(it) },
        money(allocated - spent),
        month.lastDay.day - elapsed,
    )
}

/**
 * Per-day expense of [month]; with [only], just that category's non-income flows.
 */
private fun AnalyticsBook.dailyNet(month: YearMonth, only: CategoryId? = null): LongArray {
    val days = LongArray(month.lastDay.day)
    val agg = byMonth[month] ?: return days
    // The whole budget uses the precomputed daily totals. Copying keeps the cached array
    // unchanged.
    if (only == null) return agg.dailyExpense.copyOf()
    for (flow in agg.flows) {
        if (flow.type == FlowType.INCOME) continue
        if (flow.categoryId == only) {
            // Dates are 1-based and the array is 0-based.
            days[flow.date.day - 1] += flow.signedExpense()
        }
    }
    return days
}

/**
 * Reference cumulative spend for [month]: the reference months (previous one, or
 * the last three) that lie within history, each stretched or cut to [month]'s
 * length, averaged per day.
 */
private fun AnalyticsBook.paceBase(month: YearMonth, base: PaceBase, only: CategoryId? = null): PaceBaseData {
    val historyMonth = historyStart?.yearMonth
    val candidates = if (base == PaceBase.PREVIOUS_MONTH) {
        listOf(month.plusMonths(-1))
    } else {
        (1..3).map { month.plusMonths(-it) }
    }
    // Months before the history start are dropped, and none remain when there is no history start.
    val months = candidates.filter { historyMonth != null && it >= historyMonth }
    if (months.isEmpty()) return PaceBaseData(0, emptyList(), null)

    val daysInMonth = month.lastDay.day
    val series = months.map { reference ->
        val cumulative = dailyNet(reference, only).cumulativeUntil(reference.lastDay.day)
        // Days past the reference month's end repeat its final total.
        (1..daysInMonth).map { day -> cumulative[minOf(day, cumulative.size) - 1] }
    }
    val averaged = (0 until daysInMonth).map { index ->
        var total = 0L
        for (line in series) total += line[index]
        // Divides by the months actually kept, so a three-month base with one month of history
        // averages just that month.
        roundDiv(total, months.size)
    }
    return PaceBaseData(
        months.size,
        averaged,
        if (base == PaceBase.PREVIOUS_MONTH) months.first().firstDay else null,
    )
}

/**
 * Elapsed whole days of [month] (0 before it started, full month once closed),
 * from the anchor today clamped to the month's bounds.
 */
private fun AnalyticsBook.elapsedDays(month: YearMonth): Int {
    val endDate = minOf(today, month.lastDay)
    if (endDate < month.firstDay) return 0
    // Inclusive of the end date: the 10th counts 10 days.
    return month.firstDay.daysUntil(endDate) + 1
}

/** Running totals of the first [days] entries; positions past the array count as 0. */
private fun LongArray.cumulativeUntil(days: Int): List<Long> {
    var running = 0L
    return List(days) { index ->
        running += getOrElse(index) { 0L }
        running
    }
}
