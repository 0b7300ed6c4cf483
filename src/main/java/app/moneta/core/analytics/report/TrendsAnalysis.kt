@file:JvmName("TrendsReportKt")

package app.moneta.core.analytics.report

import app.moneta.core.analytics.AnalyticsBook
import app.moneta.core.analytics.AnalyticsPeriod
import app.moneta.core.analytics.monthsUntil
import app.moneta.core.analytics.plusMonths
import app.moneta.core.model.category.CategoryId
import kotlin.math.max
import kotlin.math.roundToLong
import kotlinx.datetime.yearMonth

/** Сколько шагов подряд в окне должно идти в одну сторону, чтобы тренд считался устойчивым. */
private const val STEADY_STEPS: Int = 4

/** Длина окна тренда; столько же полных месяцев истории нужно для расчёта. */
public const val TREND_MONTHS: Int = 6

/** Средняя месячная трата категории в окне тренда ниже этого порога — шум, тренд не считается. */
public const val TREND_MIN_AVERAGE_UNITS: Long = 5000L

/** Общий расчёт трендов для отчёта и для одной категории. */
private fun AnalyticsBook.trendCalc(
    period: AnalyticsPeriod,
    spanMonths: Int,
): TrendOutcome {
    // Окно оканчивается последним месяцем периода; если он ещё не закончился, берём предыдущий.
    var lastFullMonth = period.lastMonth
    // A month ending today or later is not complete, so the window ends one month earlier.
    if (lastFullMonth.lastDay >= today) lastFullMonth = lastFullMonth.plusMonths(-1)
    // Full months are counted inclusively from the history start month to the window month; no
    // history start gives 0.
    val full = historyStart?.let { max(0, it.yearMonth.monthsUntil(lastFullMonth) + 1) } ?: 0
    if (full < TREND_MONTHS) return TrendOutcome.Short(TrendsReport.NotEnoughHistory(full))

    val windowMonths = monthRange(lastFullMonth.plusMonths(-(TREND_MONTHS - 1)), lastFullMonth)
    // The sparkline range is never shorter than the trend window; spanMonths 12 gives twelve
    // months ending at the window month.
    val seriesMonths = monthRange(lastFullMonth.plusMonths(-(max(spanMonths, TREND_MONTHS) - 1)), lastFullMonth)
    val rawByMonth = seriesMonths.associateWith { m -> spend(m.firstDay, m.lastDay, null) }
    // Only categories with spending inside the six-month window are considered; earlier sparkline
    // months add none.
    val candidates = windowMonths.flatMap { rawByMonth.getValue(it).keys }.toSet()
    val threshold = minorThreshold(TREND_MIN_AVERAGE_UNITS)

    val rows = HashMap<CategoryId, CategoryTrend>()
    for (cat in candidates) {
        val vals = windowMonths.map { rawByMonth.getValue(it)[cat] ?: 0L }
        val windowAverage = roundDiv(vals.sum(), TREND_MONTHS)
        if (windowAverage < threshold) continue

        // Наклон по МНК: отклонение от середины окна (2i - 5) / 2, сумма квадратов отклонений 70 / 4,
        // отсюда знаменатель 35.
        val slope2 = vals.indices.sumOf { i -> (2L * i - (TREND_MONTHS - 1)) * vals[i] }
        // Values 100, 200 … 600 give slope2 = 3500 and slopeMinor = 100 per month.
        val slopeMinor = roundDiv(slope2, 35)
        val k = slope2 / 35.0
        // Сдвиг регрессии: среднее окна минус наклон до середины окна.
        val windowMean = vals.sum().toDouble() / TREND_MONTHS
        val bEst = windowMean - k * (TREND_MONTHS - 1) / 2.0
        // For 100 … 600 the mean is 350 and bEst is 100, so the fitted line runs from 100 to 600.
        val fitStart = money(bEst.roundToLong())
        val fitEnd = money((bEst + k * (TREND_MONTHS - 1)).roundToLong())

        // Направление: знак наклона и не меньше STEADY_STEPS шагов в ту же сторону;
        // затем длина непрерывной серии таких шагов в конце окна.
        val rises = vals.zipWithNext().count { it.second > it.first }
        val falls = vals.zipWithNext().count { it.second < it.first }
        val direction = when {
            // Equal neighbours count as neither a rise nor a fall, so a steady trend needs at
            // least four of the five steps strictly in its direction.
            slopeMinor > 0 && rises >= STEADY_STEPS -> TrendDirection.RISING
            slopeMinor < 0 && falls >= STEADY_STEPS -> TrendDirection.FALLING
            else -> TrendDirection.NONE
        }
        var streak = 0
        var idx = vals.size - 1
        // Stays 0 for NONE; at most five, counting unbroken steps back from the last month.
        while (idx > 0 && direction != TrendDirection.NONE) {
            val grew = vals[idx] > vals[idx - 1]
            val fell = vals[idx] < vals[idx - 1]
            if (if (direction == TrendDirection.RISING) grew else fell) {
                streak++; idx--
            } else break
        }

        rows[cat] = CategoryTrend(
            categoryId = cat,
            direction = direction,
            slopePerMonth = money(slopeMinor),
            average = money(windowAverage),
            slopeToAverage = if (windowAverage != 0L) slopeMinor.toDouble() / windowAverage else 0.0,
            streakMonths = streak,
            series = seriesMonths.map { m ->
                MonthAmount(m, money(rawByMonth.getValue(m)[cat] ?: 0L), m.lastDay > today)
            },
            trendStart = fitStart,
            trendEnd = fitEnd,
        )
    }
    return TrendOutcome.Calculated(TrendCalc(windowMonths, rows))
}

/** Отчёт по трендам. */
public fun AnalyticsBook.trends(period: AnalyticsPeriod, spanMonths: Int = TREND_MONTHS): TrendsReport =
    when (val outcome = trendCalc(period, spanMonths)) {
        is TrendOutcome.Short -> outcome.report
        is TrendOutcome.Calculated -> {
            val all = outcome.calc.rows.values
            // Falling sorts ascending by slope, so the most negative slope comes first.
            TrendsReport.Ready(
                window = outcome.calc.window,
                rising = all.filter { it.direction == TrendDirection.RISING }
                    .sortedByDescending { it.slopePerMonth.amountMinor },
                falling = all.filter { it.direction == TrendDirection.FALLING }
                    .sortedBy { it.slopePerMonth.amountMinor },
                withoutTrend = all.filter { it.direction == TrendDirection.NONE }.map { it.categoryId },
            )
        }
    }

/** Тренд одной категории — `null`, если истории мало или категория не попала в расчёт (нет расходов или средняя ниже порога). */
public fun AnalyticsBook.trendOf(categoryId: CategoryId, period: AnalyticsPeriod): CategoryTrend? =
    (trendCalc(period, TREND_MONTHS) as? TrendOutcome.Calculated)?.calc?.rows?.get(categoryId)
