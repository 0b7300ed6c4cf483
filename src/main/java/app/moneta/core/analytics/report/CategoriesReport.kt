/*
 * Builds expense-category reports from an AnalyticsBook: a ranked list of every category with its
 * share and change against a comparison base, and a detail view for one category. Both clip the
 * period to today, take period totals from periodSpend and baseline totals from baseSpend, and
 * wrap minor-unit Long sums with money. The detail view also scans the monthly flows to count
 * operations per leaf category, and adds a twelve-month history, a three-month average and
 * subcategory rows.
 */
package app.moneta.core.analytics.report

import app.moneta.core.analytics.AnalyticsBook
import app.moneta.core.analytics.AnalyticsPeriod
import app.moneta.core.analytics.FlowType
import app.moneta.core.analytics.PeriodClip
import app.moneta.core.analytics.clip
import app.moneta.core.analytics.plusMonths
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.money.Money
import app.moneta.core.model.tag.TagId
import kotlinx.datetime.yearMonth

/**
 * Result of categories(); baseTotal and totalDelta are null exactly when baseAvailable is false,
 * that is, when baseSpend returned no baseline.
 */
public data class CategoriesReport(
    val clip: PeriodClip,
    val base: ComparisonBase,
    val baseAvailable: Boolean,
    val total: Money,
    val baseTotal: Money?,
    val totalDelta: Delta?,
    val rows: List<CategoryShare>,
)

/**
 * All expense categories with their share of the total for [period].
 * Categories with zero spending in both the period and the baseline are
 * omitted. Zero-amount shares go to the tail of the list.
 */
fun AnalyticsBook.categories(
    period: AnalyticsPeriod,
    base: ComparisonBase = ComparisonBase.PREVIOUS,
    tagId: TagId? = null,
): CategoriesReport {
    val clip = period.clip(today)
    val spend = periodSpend(period, tagId)
    val baselineSpend = baseSpend(period, base, tagId)
    val counts = operationCounts(period, tagId)
    val total = spend.values.sum()

    /**
     * Set union of period and baseline keys, so each category appears once, and one that was spent
     * on only in the baseline still gets a row with a zero amount and a delta.
     */
    val shares = (spend.keys + baselineSpend?.byTop?.keys.orEmpty()).filter {
        (spend[it] ?: 0) != 0L || (baselineSpend?.byTop?.get(it) ?: 0) != 0L
    }.map { categoryId ->
        val amount = spend[categoryId] ?: 0
        CategoryShare(
            categoryId = categoryId,
            amount = money(amount),
            share = if (total > 0) amount.toDouble() / total else 0.0,
            operationCount = counts[categoryId] ?: 0,
            delta = baselineSpend?.let { delta(it.byTop[categoryId] ?: 0, amount) },
        )
    }
        // Нулевые строки — в хвост, остальные по убыванию суммы.
        .sortedWith(
            compareBy<CategoryShare> { it.amount.amountMinor == 0L }.thenByDescending {
                it.amount.amountMinor
            },
        )

    return CategoriesReport(
        clip = clip,
        base = base,
        baseAvailable = baselineSpend != null,
        total = money(total),
        baseTotal = baselineSpend?.let { money(it.total) },
        totalDelta = baselineSpend?.let { delta(it.total, total) },
        rows = shares,
    )
}

/**
 * Detail for one expense category over [period]: total, delta, share,
 * monthly history, three-month average and subcategories.
 */
fun AnalyticsBook.category(
    categoryId: CategoryId,
    period: AnalyticsPeriod,
    base: ComparisonBase = ComparisonBase.AVERAGE_3,
    tagId: TagId? = null,
): CategoryDetail {
    val clip = period.clip(today)
    val spend = periodSpend(period, tagId)
    val leafSpend = periodSpend(period, tagId, false)
    val baseSpend = baseSpend(period, base, tagId)
    val amount = spend[categoryId] ?: 0
    // With a tag filter the denominator is still all untagged spending, so shareOfAll is the
    // tagged amount of this category as a fraction of total spending.
    val total = if (tagId == null) spend.values.sum() else periodSpend(period, null).values.sum()
    // Двенадцать месяцев по последний месяц периода; текущий месяц считается по сегодня.
    val monthly = monthRange(period.lastMonth.plusMonths(-11), period.lastMonth).map { month ->
        val spendUpTo = minOf(month.lastDay, today)
        val value = this.spend(month.firstDay, spendUpTo, tagId)[categoryId] ?: 0
        MonthAmount(
            month = month,
            amount = money(value),
            isPartial = month.lastDay > today,
        )
    }

    // The three months before the period's last month; for a period ending in March this covers
    // December to February.
    val avgStart = period.lastMonth.plusMonths(-3)
    val avgEnd = period.lastMonth.plusMonths(-1)
    val avg3 = monthRange(avgStart, avgEnd)
        .takeIf {
            val firstTracked = historyStart?.yearMonth ?: return@takeIf false
            // The average exists only if tracking started no later than the first of those months
            // and the last of them has fully ended; otherwise average3 is null.
            it.first() >= firstTracked && it.last().lastDay < today
        }
        ?.sumOf { this.spend(it.firstDay, it.lastDay, tagId)[categoryId] ?: 0L }
        ?.let { roundDiv(it, 3) }
        ?.let { money(it) }

    // Число расходных операций за период по каждой ветке категории.
    val through = clip.through
    val operationsByLeaf = HashMap<CategoryId, Int>()
    // Only flows whose top category is this one, dated from period.from through the clipped end,
    // are counted, keyed by their leaf category.
    for (month in monthRange(period.from.yearMonth, through.yearMonth)) {
        for (flow in byMonth[month]?.flows.orEmpty()) {
            if (flow.type == FlowType.EXPENSE &&
                flow.date >= period.from && flow.date <= through &&
                flow.topCategoryId == categoryId &&
                (tagId == null || tagId in flow.tagIds)
            ) {
                operationsByLeaf.merge(flow.categoryId, 1, Int::plus)
            }
        }
    }

    // Строки по подкатегориям внутри этой категории (включая её саму), по убыванию суммы.
    val leafAmounts = (leafSpend.keys + baseSpend?.byEnvelope?.keys.orEmpty()).filter { isWithin(it, categoryId) }
        .filter { (leafSpend[it] ?: 0) != 0L || (baseSpend?.byEnvelope?.get(it) ?: 0) != 0L }
        .map { leaf ->
            SubcategoryShare(leaf, leaf == categoryId, money(leafSpend[leaf] ?: 0),
                operationsByLeaf[leaf] ?: 0,
                baseSpend?.let { delta((it.byEnvelope[leaf] ?: 0), (leafSpend[leaf] ?: 0)) },)
        }
        .sortedByDescending { it.amount.amountMinor }

    // The total operation count is the sum of the leaf counts that fall within this category.
    val operationCount = operationsByLeaf.entries
        .filter { isWithin(it.key, categoryId) }
        .sumOf { it.value }

    // The trend is computed only without a tag filter.
    val trend = if (tagId == null) trendOf(categoryId, period) else null

    // Unlike categories(), a zero total gives a null shareOfAll rather than 0.0.
    return CategoryDetail(
        categoryId = categoryId,
        clip = clip,
        amount = money(amount),
        delta = baseSpend?.let { delta(it.byTop[categoryId] ?: 0, amount) },
        shareOfAll = if (total > 0) amount.toDouble() / total else null,
        operationCount = operationCount,
        months = monthly,
        average3 = avg3,
        trend = trend,
        subcategories = leafAmounts,
    )
}
