/*
 * Explains why one category's spending differs from its comparison base. The slice pass counts
 * expense operations and sums spending per payee for one top category over a date range. why()
 * runs it once per base period and once for the current clipped period. The category total and
 * subcategories come from category(), and the base total comes from baseSpend(). The change is
 * split into a frequency effect and a ticket effect that always add up to it, and payee
 * differences compare the base-period average with the current period.
 */
package app.moneta.core.analytics.report

import app.moneta.core.analytics.AnalyticsBook
import app.moneta.core.analytics.AnalyticsPeriod
import app.moneta.core.analytics.FlowType
import app.moneta.core.analytics.baseThrough
import app.moneta.core.analytics.clip
import app.moneta.core.analytics.signedExpense
import app.moneta.core.model.category.CategoryId
import kotlin.math.roundToLong
import kotlinx.datetime.LocalDate
import kotlinx.datetime.yearMonth

/** Число операций и траты по плательщикам в верхней категории top за [from, to]. */
private fun AnalyticsBook.slice(
    from: LocalDate,
    to: LocalDate,
    top: CategoryId,
): Slice {
    val byPayee = HashMap<app.moneta.core.model.payee.PayeeId, Long>()
    var count = 0
    var withPayee = 0
    // Whole months from the first to the last are scanned, and the date check below trims flows
    // outside [from, to]; a month missing from byMonth adds nothing.
    for (ym in monthRange(from.yearMonth, to.yearMonth)) {
        byMonth[ym]?.flows.orEmpty().forEach { flow ->
            if (flow.date < from || flow.date > to) return@forEach
            if (flow.type == FlowType.INCOME || flow.topCategoryId != top) return@forEach
            // Only EXPENSE flows are counted, yet byPayee below sums signedExpense for every
            // non-income flow of the category that has a payee.
            if (flow.type == FlowType.EXPENSE) {
                count++
                if (flow.payeeId != null) withPayee++
            }
            flow.payeeId?.let { pid ->
                byPayee.merge(
                    pid,
                    flow.signedExpense(),
                ) { a, b -> a + b }
            }
        }
    }
    return Slice(count, withPayee, byPayee)
}

fun AnalyticsBook.why(
    categoryId: CategoryId,
    period: AnalyticsPeriod,
    base: ComparisonBase = ComparisonBase.AVERAGE_3,
): WhyReport? {
    // Returns null when either the base periods or the base spend cannot be produced for this
    // period and base.
    val bases = basePeriods(period, base) ?: return null
    val baseSpend = baseSpend(period, base, null) ?: return null
    val clip = period.clip(today)

    // Сумма и подкатегории — из category(); подсчёты — из операций.
    val detail = category(categoryId, period, base)
    val baseMinor = baseSpend.byTop[categoryId] ?: 0L
    val remainder = detail.amount.amountMinor - baseMinor

    // Срезы категории по базовым периодам и по актуальному.
    val baseSlices = bases.map { slice(it.from, baseThrough(it, clip), categoryId) }
    val avgCount = baseSlices.sumOf { it.count } / bases.size.toDouble()
    val current = slice(period.from, clip.through, categoryId)

    // Без операций в базе весь остаток относится к частоте;
    // эффект чека — разница, чтобы сумма эффектов сходилась.
    val frequencyMinor =
        if (avgCount > 0) (current.count * baseMinor / avgCount).roundToLong() - baseMinor
        else remainder
    // Frequency is the base total scaled by the count ratio, minus the base: base 3000, avgCount 3
    // and current count 4 give 4000 − 3000 = 1000. With remainder 1500, the ticket effect is 500,
    // so the two effects always sum to remainder.
    val ticketMinor = remainder - frequencyMinor

    // Дельты по плательщикам: среднее по базе против актуального периода.
    val byPayeeBase = HashMap<app.moneta.core.model.payee.PayeeId, Long>()
    baseSlices.forEach { s -> s.byPayee.forEach { (pid, m) -> byPayeeBase.merge(pid, m) { a, b -> a + b } } }
    // The keys are the union of current and base payees, so a payee seen only in the base still
    // gets a delta against zero.
    val payeeDeltas = (current.byPayee.keys + byPayeeBase.keys).map { pid ->
        val avgMinor = roundDiv(byPayeeBase[pid] ?: 0L, bases.size)
        PayeeDelta(
            payeeId = pid,
            delta = delta(avgMinor, current.byPayee[pid] ?: 0L),
        )
    }.filter { it.delta.diff.amountMinor != 0L }
        .sortedByDescending { it.delta.diff.amountMinor }

    return WhyReport(
        categoryId = categoryId,
        clip = clip,
        base = base,
        delta = delta(baseMinor, detail.amount.amountMinor),
        countBase = avgCount,
        countCurrent = current.count,
        ticketBase = if (avgCount > 0) money((baseMinor.toDouble() / avgCount).roundToLong()) else null,
        ticketCurrent = if (current.count > 0) money(roundDiv(detail.amount.amountMinor, current.count)) else null,
        frequencyEffect = money(frequencyMinor),
        ticketEffect = money(ticketMinor),
        subcategories = detail.subcategories,
        payees = payeeDeltas,
        operationsWithPayee = current.withPayee,
        operationCount = current.count,
    )
}
