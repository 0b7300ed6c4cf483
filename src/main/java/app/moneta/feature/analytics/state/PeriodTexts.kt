package app.moneta.feature.analytics.state

import app.moneta.core.analytics.AnalyticsBook
import app.moneta.core.analytics.AnalyticsPeriod
import app.moneta.core.designsystem.component.PeriodPick
import kotlinx.datetime.LocalDate

/** Короткие названия месяцев. */
internal val monthsShort =
    listOf("янв", "фев", "мар", "апр", "май", "июн", "июл", "авг", "сен", "окт", "ноя", "дек")

/**
 * Month names in the nominative case, as used in headings. All four month lists share one order,
 * with January first and twelve entries. Month number n is at index n - 1, so reordering or
 * shortening one list shifts every name taken from it.
 */
internal val monthsNominative =
    listOf(
        "Январь",
        "Февраль",
        "Март",
        "Апрель",
        "Май",
        "Июнь",
        "Июль",
        "Август",
        "Сентябрь",
        "Октябрь",
        "Ноябрь",
        "Декабрь",
    )

/** Месяцы в предложном падеже. */
internal val monthsPrepositional =
    listOf(
        "январе",
        "феврале",
        "марте",
        "апреле",
        "мае",
        "июне",
        "июле",
        "августе",
        "сентябре",
        "октябре",
        "ноябре",
        "декабре",
    )

// Месяцы в родительном падеже.
internal val monthsGenitive =
    listOf(
        "января",
        "февраля",
        "марта",
        "апреля",
        "мая",
        "июня",
        "июля",
        "августа",
        "сентября",
        "октября",
        "ноября",
        "декабря",
    )

// Римские номера кварталов: «I квартал 2025».
private val quarterNames = listOf("I", "II", "III", "IV")

/** Заголовок периода. */
fun AnalyticsPeriod.label(): String =
    when (this) {
        is AnalyticsPeriod.Month -> "${RuMonths.nominative(month)} ${month.year}"
        is AnalyticsPeriod.Quarter -> "${quarterNames[quarter - 1]} квартал $year"
        is AnalyticsPeriod.Year -> "$year"
        is AnalyticsPeriod.Custom ->
            if (from.year == to.year) {
                "${RuMonths.shortDay(from)} – ${RuMonths.shortDay(to)} ${to.year}"
            } else {
                "${RuMonths.shortDay(from)} ${from.year} – ${RuMonths.shortDay(to)} ${to.year}"
            }
    }

// ── мост «период аналитики ↔ тип пикера» (обратимый, не теряет выбор) ───────────────────────

/** Период аналитики в виде выбора пикера. */
fun AnalyticsPeriod.toPick(): PeriodPick =
    when (this) {
        is AnalyticsPeriod.Month -> PeriodPick.Month(month)
        is AnalyticsPeriod.Quarter -> PeriodPick.Quarter(year, quarter)
        is AnalyticsPeriod.Year -> PeriodPick.Year(year)
        is AnalyticsPeriod.Custom -> PeriodPick.Range(from, to)
    }

/** Выбор пикера в виде периода аналитики. */
fun PeriodPick.toPeriod(): AnalyticsPeriod =
    when (this) {
        is PeriodPick.Month -> AnalyticsPeriod.Month(month)
        is PeriodPick.Quarter -> AnalyticsPeriod.Quarter(year, quarter)
        is PeriodPick.Year -> AnalyticsPeriod.Year(year)
        is PeriodPick.Range -> AnalyticsPeriod.Custom(from, to)
    }

// ── правила «вперёд некуда» / «назад некуда» ─────────────────────────────────────

/** Шагать вперёд можно только пока следующий период не весь в будущем. */
fun AnalyticsPeriod.canGoNext(today: LocalDate): Boolean = shift(+1).from <= today

/**
 * Шагать назад можно, пока предыдущий период не заканчивается раньше [historyStart] — самого
 * раннего дня данных; без истории шагать назад нельзя.
 */
fun AnalyticsPeriod.canGoPrevious(historyStart: LocalDate?): Boolean =
    historyStart != null && shift(-1).to >= historyStart

// ── годы для пикера ──────────────────────────────────────────────────────────────

/** Годы от начала истории (или от текущего, если истории нет) до текущего. */
fun AnalyticsBook.yearsWithData(): List<Int> =
    (historyStart ?: today).year.rangeTo(today.year).toList()
