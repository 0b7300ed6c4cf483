package app.moneta.core.analytics.report

import app.moneta.core.analytics.AnalyticsBook
import app.moneta.core.analytics.AnalyticsPeriod
import app.moneta.core.analytics.PeriodClip
import app.moneta.core.analytics.clip
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.money.Money
import app.moneta.core.model.tag.TagId
import kotlin.math.abs

/** result of comparing a period against a base. */
public data class CompareReport(
    val clip: PeriodClip,
    val base: ComparisonBase,
    val baseAvailable: Boolean,
    val current: Money,
    /** base total; `null` if not computable. */
    val baseAmount: Money?,
    val delta: Delta?,
    /** categories whose expenses increased vs the base. */
    val increased: List<CategoryDelta>,
    /** categories whose expenses decreased vs the base. */
    val decreased: List<CategoryDelta>
)

/** Порог |Δ| по категории в целых единицах валюты: меньшие изменения в отчёт не попадают. */
public const val COMPARE_THRESHOLD_UNITS: Long = 500

/**
 * "Чем отличается от базы" — расходы периода vs база, таблица изменений по
 * категориям.
 */
public fun AnalyticsBook.compare(
    period: AnalyticsPeriod,
    base: ComparisonBase = ComparisonBase.PREVIOUS,
    tagId: TagId? = null,
): CompareReport {
    // Only the reported period is clipped to today. Spend is still queried with the unclipped
    // period.
    val clip = period.clip(today)
    val current = periodSpend(period, tagId)
    val currentTotal = current.values.sum()

    // Without base spend the report is marked not comparable. baseAmount and delta are null, and
    // both lists are empty.
    val baseSpend = baseSpend(period, base, tagId)
        ?: return CompareReport(clip, base, false, money(currentTotal), null, null, emptyList(), emptyList())

    val floor = minorThreshold(COMPARE_THRESHOLD_UNITS)
    // Keys come from both sides, so a category missing now is compared with 0 current and a new
    // one with 0 base. A change exactly at the floor is kept.
    val deltas = (current.keys + baseSpend.byTop.keys).map { key ->
        key to delta(baseSpend.byTop.getOrElse(key) { 0L }, current.getOrElse(key) { 0L })
    }.filter { (_, delta) -> abs(delta.diff.amountMinor) >= floor }

    val grew = deltas.filter { (_, delta) -> delta.diff.amountMinor > 0 }
    // паттерны нужны только для подсказок по выросшим категориям, которые не новые
    val patterns = if (grew.any { (_, delta) -> !delta.isNew }) {
        recurring().patterns
    } else {
        emptyList()
    }
    return CompareReport(
        clip = clip,
        base = base,
        baseAvailable = true,
        current = money(currentTotal),
        baseAmount = money(baseSpend.total),
        delta = delta(baseSpend.total, currentTotal),
        // сильнее всего выросшие — первыми
        increased = grew.map { (key, delta) ->
            CategoryDelta(key, delta, if (delta.isNew) DeltaHint.NewCategory else priceIncrease(patterns, key, period))
        }.sortedByDescending { it.delta.diff.amountMinor },
        decreased = deltas.filter { (_, delta) -> delta.diff.amountMinor < 0 }.map { (key, delta) ->
            CategoryDelta(key, delta, null)
        }.sortedBy { it.delta.diff.amountMinor },
    )
}

/**
 * Первый паттерн внутри категории [top], цена которого изменилась в пределах
 * периода; без категории паттерн относится к UNCATEGORIZED.
 */
private fun AnalyticsBook.priceIncrease(
    patterns: List<RecurringPattern>,
    top: CategoryId,
    period: AnalyticsPeriod,
): DeltaHint.PriceIncrease? =
    patterns.firstNotNullOfOrNull { pattern ->
        val change = pattern.priceChange ?: return@firstNotNullOfOrNull null
        val categoryId = pattern.categoryId ?: CategoryId.UNCATEGORIZED
        // Both period ends are inclusive. The first matching pattern in list order wins.
        if (isWithin(categoryId, top) && change.since >= period.from && change.since <= period.to) {
            DeltaHint.PriceIncrease(pattern.key, change.since)
        } else {
            null
        }
    }
