package app.moneta.core.analytics.report

import app.moneta.core.analytics.PeriodClip
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.money.Money

/**
 * Built by why(). frequencyEffect plus ticketEffect always add up to the current amount minus the
 * base amount. countBase is a mean over base periods, so it can be fractional.
 */
data class WhyReport(
    val categoryId: CategoryId,
    val clip: PeriodClip,
    val base: ComparisonBase,
    /** Итоговая дельта категории относительно базы. */
    val delta: Delta,
    /** Среднее число операций за базовый период. */
    val countBase: Double,
    /** Число операций в актуальном периоде. */
    val countCurrent: Int,
    /** Средний чек в базе; null — в базе не было операций. */
    val ticketBase: Money?,
    /** Средний чек в актуальном; null — операций нет. */
    val ticketCurrent: Money?,
    /** Часть дельты, объясняемая частотой. */
    val frequencyEffect: Money,
    /** Остальное — средним чеком. */
    val ticketEffect: Money,
    /** Доли подкатегорий. */
    val subcategories: List<SubcategoryShare>,
    /** Дельты по плательщикам с ненулевой разницей, по убыванию разницы. */
    val payees: List<PayeeDelta>,
    /** Расходные операции категории с payeeId != null. */
    val operationsWithPayee: Int,
    /** Всего расходных операций категории в периоде. */
    val operationCount: Int,
)
