package app.moneta.core.analytics.report

import app.moneta.core.model.category.CategoryId
import kotlinx.datetime.YearMonth

/**
 * Отчёт по трендам: какие категории растут или падают за последние [TREND_MONTHS] полных
 * месяцев периода.
 */
public sealed interface TrendsReport {

    /** В книге меньше полных месяцев истории, чем [required]. */
    public data class NotEnoughHistory(val fullMonths: Int, val required: Int = TREND_MONTHS) : TrendsReport

    /**
     * Every category with spending in the window and an average at or above the threshold lands in
     * exactly one of rising, falling or withoutTrend.
     */
    public data class Ready(
        /** [TREND_MONTHS] полных месяцев окна тренда. */
        val window: List<YearMonth>,
        /** Растут, крупнейший рост — первым. */
        val rising: List<CategoryTrend>,
        /** Падают, крупнейшее снижение — первым. */
        val falling: List<CategoryTrend>,
        /** Без устойчивого направления. */
        val withoutTrend: List<CategoryId>,
    ) : TrendsReport
}
