package app.moneta.core.analytics.report

import app.moneta.core.analytics.AnalyticsBook
import app.moneta.core.analytics.AnalyticsPeriod
import app.moneta.core.analytics.FlowType
import app.moneta.core.analytics.baseThrough
import app.moneta.core.analytics.clip
import app.moneta.core.analytics.plusMonths
import app.moneta.core.analytics.yearAgo
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.money.CurrencyMinorUnits
import app.moneta.core.model.money.Money
import app.moneta.core.model.tag.TagId
import kotlin.math.abs
import kotlinx.datetime.YearMonth
import kotlinx.datetime.yearMonth

/** wraps a minor-unit amount as [Money] in the currency of this [AnalyticsBook]. */
internal fun AnalyticsBook.money(minor: Long) = Money(minor, mainCurrency)

/** builds a [Delta] for `base` vs `current` minors (both in main currency). */
internal fun AnalyticsBook.delta(base: Long, current: Long): Delta {
    val d = current - base
    return Delta(
        base = money(base),
        current = money(current),
        diff = money(d),
        ratio = if (base != 0L) d.toDouble() / base else null,
        isNew = base == 0L && current > 0L
    )
}

/** rounds an integer division to the nearest value, halves away from zero (amounts). */
internal fun roundDiv(value: Long, divisor: Int): Long {
    val longDivisor = divisor.toLong()
    val sign = if (value < 0) -1L else 1L
    // Halves round away from zero: 7/2 gives (14+2)/4 = 4, and -5/2 gives -3. The divisor must be
    // positive.
    return sign * ((abs(value) * 2 + longDivisor) / (2 * longDivisor))
}

/** converts whole units of the main currency into its minor units. */
internal fun AnalyticsBook.minorThreshold(units: Long): Long {
    var factor = 1L
    // With 2 minor digits, factor is 100, so 5 units become 500.
    repeat(CurrencyMinorUnits.of(mainCurrency)) { factor *= 10L }
    return units * factor
}

/** participating base-month periods for the comparison; `null` for incomplete history. */
internal fun AnalyticsBook.basePeriods(period: AnalyticsPeriod, base: ComparisonBase): List<AnalyticsPeriod>? {
    val bases = when (base) {
        ComparisonBase.PREVIOUS -> listOf(period.shift(-1))
        ComparisonBase.AVERAGE_3 -> (1..3).map { period.shift(-it) }
        ComparisonBase.YEAR_AGO -> listOf(period.yearAgo())
    }
    val firstDay = historyStart?.yearMonth?.firstDay ?: return null
    // If any base month starts before the first history month, the whole comparison is
    // unavailable. It is not averaged over fewer months.
    if (bases.any { it.from < firstDay }) return null
    return bases
}

internal fun AnalyticsBook.baseSpend(
    period: AnalyticsPeriod,
    base: ComparisonBase,
    tagId: TagId?
): BaseSpend? {
    val bases = basePeriods(period, base) ?: return null
    val clipped = period.clip(today)

    // sums across participating months, then averaged with rounding
    val topSum = HashMap<CategoryId, Long>()
    val leafSum = HashMap<CategoryId, Long>()
    bases.forEach { b ->
        val through = baseThrough(b, clipped)
        spend(b.from, through, tagId, byTop = true).forEach { (id, v) -> topSum.merge(id, v, Long::plus) }
        spend(b.from, through, tagId, byTop = false).forEach { (id, v) -> leafSum.merge(id, v, Long::plus) }
    }
    val n = bases.size
    val topTotal = topSum.values.sum()
    val top = topSum.mapValues { (_, sum) -> roundDiv(sum, n) }
    val leaf = leafSum.mapValues { (_, sum) -> roundDiv(sum, n) }
    // The total is rounded from the summed top-category total. It can therefore differ from the
    // sum of the rounded per-category values by a few minor units.
    val total = roundDiv(topTotal, n)
    return BaseSpend(top, leaf, total)
}

/** category spend for the truncated period (the report's current value). */
internal fun AnalyticsBook.periodSpend(
    period: AnalyticsPeriod,
    tagId: TagId?,
    byTop: Boolean = true
): Map<CategoryId, Long> {
    val clipped = period.clip(today)
    return spend(period.from, clipped.through, tagId, byTop)
}

/** all months of inclusive range `[first, last]`. */
internal fun monthRange(first: YearMonth, last: YearMonth): List<YearMonth> {
    val result = ArrayList<YearMonth>()
    var current = first
    // The result is empty when first is after last.
    while (current <= last) {
        result += current
        current = current.plusMonths(1)
    }
    return result
}

/** number of expense operations per top category within the truncated period. */
internal fun AnalyticsBook.operationCounts(
    period: AnalyticsPeriod,
    tagId: TagId?
): Map<CategoryId, Int> {
    val through = period.clip(today).through
    val counts = HashMap<CategoryId, Int>()
    for (month in monthRange(period.from.yearMonth, through.yearMonth)) {
        for (flow in byMonth[month]?.flows.orEmpty()) {
            // Whole months are scanned, so the date check drops days outside the clipped period in
            // the first and last month.
            if (flow.type == FlowType.EXPENSE && flow.date >= period.from && flow.date <= through &&
                (tagId == null || tagId in flow.tagIds)
            ) {
                counts.merge(flow.topCategoryId, 1, Int::plus)
            }
        }
    }
    return counts
}
