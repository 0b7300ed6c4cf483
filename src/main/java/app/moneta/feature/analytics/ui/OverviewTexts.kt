/*
 * Builds the Russian display strings for the analytics screens from ready report values: pace
 * against a base, envelope pace, trend streaks, comparison bases and deltas, recurring payments,
 * reserve months, month headings and day-axis positions. The functions keep no state, and the only
 * shared value is the fixed weekday list. Some build on each other: moreOrLess and
 * paceBaseReference feed the pace notes, and trendsWindowEnd feeds notEnoughTrendsText. A partial
 * period (clip.isPartial, or a through date before the month's last day) switches the wording from
 * a whole earlier month to a cut-off day, which comes from baseThrough for shifted periods.
 */
package app.moneta.feature.analytics.ui

import app.moneta.core.analytics.AnalyticsPeriod
import app.moneta.core.analytics.PeriodClip
import app.moneta.core.analytics.baseThrough
import app.moneta.core.analytics.yearAgo
import app.moneta.core.analytics.report.ComparisonBase
import app.moneta.core.analytics.report.Delta
import app.moneta.core.analytics.report.EnvelopePace
import app.moneta.core.analytics.report.PaceBase
import app.moneta.core.analytics.report.PaceReport
import app.moneta.core.analytics.report.PaceStatus
import app.moneta.core.analytics.report.RecurringSummary
import app.moneta.core.analytics.report.ReservePoint
import app.moneta.core.analytics.report.TrendDirection
import app.moneta.core.designsystem.format.AmountSign
import app.moneta.core.designsystem.format.ruPlural
import app.moneta.core.model.money.Money
import app.moneta.feature.analytics.state.RuMonths

import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.YearMonth
import kotlinx.datetime.plus

/**
 * Only the result of diff.whole() picks the branch: above zero is more, below zero is less, and
 * anything else gives the "same" phrase.
 */
internal fun moreOrLess(diff: Money): String = when {
    diff.whole() > 0 -> "на ${text(diff)} больше"
    // The amount is rebuilt with negated amountMinor and the same currency, so text always
    // receives a non-negative amount and the sign is carried by the word.
    diff.whole() < 0 -> "на ${text(Money(-diff.amountMinor, diff.currency))} меньше"
    else -> "столько же"
}

/** Сводка темпа: за сколько дней и насколько больше или меньше базы. */
internal fun paceSummaryNote(report: PaceReport): String {
    // The day count is the size of report.cumulative, so 17 points give "за 17 дней" through the
    // three forms passed to ruPlural.
    val days = report.cumulative.size
    val head = "за $days ${ruPlural(days, "день", "дня", "дней")}"
    // Without a delta only the day count is returned; with one, the difference phrase and the base
    // reference are appended after " · ".
    return report.delta?.let { "$head · ${moreOrLess(it.diff)}, ${paceBaseReference(report)}" } ?: head
}

/** «чем в апреле», «чем обычно к 7-му», «чем обычно»; для неполного месяца — «чем к» дню базы. */
internal fun paceBaseReference(report: PaceReport): String {
    // The month is partial when through falls before its last day, e.g. through 17 April in a
    // 30-day April.
    val partial = report.through < report.month.lastDay
    return when (report.base) {
        PaceBase.PREVIOUS_MONTH -> {
            val baseDate = report.baseDate
            // A partial month with a known baseDate names that day; a null baseDate falls back to
            // naming the whole previous month even when partial.
            if (partial && baseDate != null) {
                "чем к ${RuMonths.day(baseDate)}"
            } else {
                "чем в ${RuMonths.prepositional(report.month.shiftedBy(-1))}"
            }
        }
        // The average base reuses the current through day, e.g. through the 7th gives "чем обычно
        // к 7-му".
        PaceBase.AVERAGE_3 -> if (partial) "чем обычно к ${report.through.day}-му" else "чем обычно"
    }
}

/** «на … больше, чем в августе (+12%)». */
internal fun paceHeadNote(report: PaceReport): String? = report.delta?.let { delta ->
    "${moreOrLess(delta.diff)}, ${paceBaseReference(report)}${delta.ratio?.let { " (${signedPercentText(it)})" }.orEmpty()}"
}

/** Название базы сравнения. */
internal fun paceBaseName(month: YearMonth, base: PaceBase, monthsUsed: Int): String = when (base) {
    // The previous-month base is named by the month before `month`, in lowercase nominative.
    PaceBase.PREVIOUS_MONTH -> RuMonths.lowerNominative(month.shiftedBy(-1))
    PaceBase.AVERAGE_3 -> {
        // monthsUsed is clamped to at least 1, so the range never starts after the previous month;
        // May with 3 gives February to April, and with 0 gives April alone.
        val first = month.shiftedBy(-monthsUsed.coerceAtLeast(1))
        val last = month.shiftedBy(-1)
        // A one-month average names that month instead of a range.
        if (first == last) {
            "среднее за ${RuMonths.lowerNominative(last)}"
        } else {
            "среднее за ${shortRange(first, last)}"
        }
    }
}

/** «янв – июн» в пределах года, «дек 2024 – фев 2025» — через смену года. */
internal fun shortRange(from: YearMonth, to: YearMonth): String = if (from.year == to.year) {
    "${RuMonths.short(from)} – ${RuMonths.short(to)}"
} else {
    "${RuMonths.short(from)} ${from.year} – ${RuMonths.short(to)} ${to.year}"
}

/**
 * Picks one sentence per PaceStatus; the formatted spent ratio is shared by the EVEN, FASTER and
 * SLOWER texts, and only FASTER adds the remaining or overspent amount.
 */
internal fun envelopePaceNote(envelope: EnvelopePace): String {
    val spent = envelope.spentRatio?.let { percentText(it) }
    return when (envelope.status) {
        PaceStatus.EVEN -> "Ровно: $spent денег за ${percentText(envelope.elapsedRatio)} месяца"
        PaceStatus.FASTER -> {
            // left is allocated minus spent in minor units; allocated 10000 and spent 12500 give
            // -2500, shown as an overspend of 2500, both in the allocated currency.
            val left = envelope.allocated.amountMinor - envelope.spent.amountMinor
            "Быстрее месяца: $spent — ${
                if (left >= 0) "осталось ${number(Money(left, envelope.allocated.currency))}"
                else "перерасход ${number(Money(-left, envelope.allocated.currency))}"
            }"
        }
        PaceStatus.SLOWER -> "Медленнее месяца: $spent"
        // With no allocation there is no ratio to show, so only the spent amount is used.
        PaceStatus.NO_ALLOCATION -> "Не распределено — потрачено ${number(envelope.spent)}"
    }
}

/** «растёт 3 мес.», «падает 2 мес.». */
internal fun trendStreakText(direction: TrendDirection, streakMonths: Int): String? {
    // A streak of zero or less yields null for any direction, and NONE yields null for any streak.
    if (streakMonths <= 0) return null
    return when (direction) {
        TrendDirection.RISING -> "растёт $streakMonths мес."
        TrendDirection.FALLING -> "падает $streakMonths мес."
        TrendDirection.NONE -> null
    }
}

/** «… · растут 2, падает 1» или «… · явных трендов нет». */
internal fun trendsSummaryLine(window: List<YearMonth>, rising: Int, falling: Int): String {
    // window.first() throws on an empty list, so the window needs at least one month; the span
    // runs from the first element to the last.
    val span = RuMonths.range(window.first(), window.last())
    val parts = buildList {
        // A count appears only when it is positive; rising 2 and falling 1 give "растут 2, падает
        // 1", and both zero give the no-trends phrase.
        if (rising > 0) add("${ruPlural(rising, "растёт", "растут", "растут")} $rising")
        if (falling > 0) add("${ruPlural(falling, "падает", "падают", "падают")} $falling")
    }
    return if (parts.isEmpty()) "$span · явных трендов нет" else "$span · ${parts.joinToString(", ")}"
}

/** Заголовок карточки тренда: «Растёт 3 месяца подряд» / «Падает последние 6 месяцев». */
internal fun trendPlateTitle(direction: TrendDirection, streakMonths: Int): String? {
    // Two or more months are spelled as a streak "подряд"; 0 or 1 falls back to the fixed
    // six-month wording, while NONE still returns null.
    val qualifier = if (streakMonths >= 2) {
        "$streakMonths ${ruPlural(streakMonths, "месяц", "месяца", "месяцев")} подряд"
    } else {
        "последние 6 месяцев"
    }
    return when (direction) {
        TrendDirection.RISING -> "Растёт $qualifier"
        TrendDirection.FALLING -> "Падает $qualifier"
        TrendDirection.NONE -> null
    }
}

/** «Spotify, iCloud и ещё 2». */
internal fun namesWithRest(names: List<String>, shown: Int = 4): String {
    // At most `shown` names are kept; 6 names with shown 4 give four names and "и ещё 2", 4 or
    // fewer give no suffix, and an empty list gives an empty string.
    val head = names.take(shown).joinToString(", ")
    val rest = names.size - shown
    return if (rest > 0) "$head и ещё $rest" else head
}

/** Последний полный месяц периода — им заканчивается окно трендов. */
internal fun trendsWindowEnd(period: AnalyticsPeriod, today: LocalDate): YearMonth {
    // The last month counts as full only when its last day is strictly before today: with an April
    // period, 30 April gives March and 1 May gives April.
    val last = period.lastMonth
    return if (last.lastDay < today) last else last.shiftedBy(-1)
}

/** Пояснение, почему трендов пока нет: сколько полных месяцев есть и когда войдёт текущий. */
internal fun notEnoughTrendsText(
    fullMonths: Int,
    required: Int,
    period: AnalyticsPeriod,
    today: LocalDate,
): String {
    // Named months are counted back from the same end month the trend window uses.
    val windowEnd = trendsWindowEnd(period, today)
    val have = when {
        fullMonths <= 0 -> "Полных месяцев пока нет."
        fullMonths <= 3 -> {
            // For one to three months, names run oldest to newest (back = fullMonths-1 down to 0),
            // and the last one is joined with "и".
            val names = (fullMonths - 1 downTo 0).map { back ->
                RuMonths.lowerNominative(windowEnd.shiftedBy(-back))
            }
            val list = when (names.size) {
                1 -> names.single()
                else -> "${names.dropLast(1).joinToString(", ")} и ${names.last()}"
            }
            "Сейчас есть $fullMonths: $list."
        }
        else -> "Сейчас есть $fullMonths."
    }
    val lastMonth = period.lastMonth
    // The cliff note appears only when the period's last month has not ended, the opposite of the
    // test in trendsWindowEnd.
    val cliffNote = if (lastMonth.lastDay >= today) {
        " ${RuMonths.nominative(lastMonth)} войдёт, когда закончится."
    } else {
        ""
    }
    // required is printed as a bare number; only the have and cliff parts vary.
    return "Тренд видно по $required полным месяцам. $have$cliffNote"
}

/** Подпись базы сравнения: «Прошлый квартал», «Обычно к 17-му», «Год назад». */
internal fun comparisonBaseLabel(base: ComparisonBase, period: AnalyticsPeriod, clip: PeriodClip): String {
    val inMonths = period is AnalyticsPeriod.Month
    // Full periods name the base plainly; the branch below phrases a partial clip as a cut-off
    // day.
    if (!clip.isPartial) {
        return when (base) {
            ComparisonBase.PREVIOUS ->
                if (inMonths) {
                    // Month periods name the month before the period's last month.
                    RuMonths.nominative(period.lastMonth.shiftedBy(-1))
                } else {
                    "Прошлый ${period.noun().nominative}"
                }
            ComparisonBase.AVERAGE_3 -> if (inMonths) "Среднее 3 мес." else "Среднее 3 периодов"
            ComparisonBase.YEAR_AGO -> "Год назад"
        }
    }
    return when (base) {
        // The cut-off day comes from baseThrough on the period shifted back by one with the same
        // clip.
        ComparisonBase.PREVIOUS -> "К ${RuMonths.day(baseThrough(period.shift(-1), clip))}"
        // For month periods the average uses the clip's own through day; other periods keep the
        // same label as when full.
        ComparisonBase.AVERAGE_3 -> if (inMonths) {
            "Обычно к ${clip.through.day}-му"
        } else {
            "Среднее 3 периодов"
        }
        ComparisonBase.YEAR_AGO -> {
            // The year is appended because the base date lies in a different year from the current
            // one.
            val of = baseThrough(period.yearAgo(), clip)
            "К ${RuMonths.day(of)} ${of.year}"
        }
    }
}

/** Варианты базы сравнения для выбранного периода. */
internal fun comparisonBaseOptions(period: AnalyticsPeriod): List<String> = if (period is AnalyticsPeriod.Month) {
    // Month periods get fixed month wording; other periods take their noun in the first option.
    listOf("Прошлый месяц", "Среднее 3 мес.", "Год назад")
} else {
    listOf("Прошлый ${period.noun().nominative}", "Среднее 3 периодов", "Год назад")
}

/** Подпись базы со строчной буквы и изменение к ней: сумма с процентом, «как было» или «новые расходы». */
internal fun deltaAgainst(baseLabel: String, delta: Delta): String {
    val diffText = when {
        // isNew is checked first, so a new delta never shows an amount; a zero whole diff gives
        // "как было"; otherwise a signed amount and an optional signed percent follow.
        delta.isNew -> "новые расходы"
        delta.diff.whole() == 0L -> "как было"
        else -> "${text(delta.diff, AmountSign.Explicit)}${
            delta.ratio?.let { " (${signedPercentText(it)})" }.orEmpty()
        }"
    }
    // Only the first character of the label is lowercased, so "Год назад" becomes "год назад".
    return "${baseLabel.replaceFirstChar { it.lowercase() }} $diffText"
}

/** «3 категории» / «12 операций». */
internal fun categoriesCount(count: Int) =
    "$count ${ruPlural(count, "категория", "категории", "категорий")}"

internal fun operationsCount(count: Int) =
    "$count ${ruPlural(count, "операция", "операции", "операций")}"

/** «На 12% больше, чем в марте», «Столько же, сколько в марте». */
internal fun compareHead(delta: Delta, period: AnalyticsPeriod, clip: PeriodClip): String {
    // Non-month periods use the period noun, partial months use baseThrough of the previous
    // period, and full months name the previous month.
    val anchor = if (period !is AnalyticsPeriod.Month) {
        "чем в прошлом ${period.noun().prepositional}"
    } else if (clip.isPartial) {
        "чем к ${RuMonths.day(baseThrough(period.shift(-1), clip))}"
    } else {
        "чем в ${RuMonths.prepositional(period.month.shiftedBy(-1))}"
    }
    val ratio = delta.ratio
    return when {
        delta.isNew -> "Раньше расходов не было"
        // A null ratio also counts as unchanged; only the first, case-sensitive "чем" in the
        // anchor becomes "сколько".
        delta.diff.whole() == 0L || ratio == null ->
            "Столько же, ${anchor.replaceFirst("чем", "сколько", ignoreCase = false)}"
        // A negative ratio is negated, so percentText receives, for example, 0.09 for -0.09 and
        // the word "меньше" carries the direction.
        ratio > 0 -> "На ${percentText(ratio)} больше, $anchor"
        else -> "На ${percentText(-ratio)} меньше, $anchor"
    }
}

/** «3 повторяющихся · 1 не заведён регулярным» / «Пока не видно». */
internal fun recurringSummaryTexts(summary: RecurringSummary, fullMonths: Int): Pair<String, String> {
    // With nothing found, the hint depends on history: fewer than 3 full months promises results
    // later, and otherwise it says none were found.
    if (summary.count == 0) {
        val hint = if (fullMonths < 3) {
            "Нужны хотя бы 3 повтора — через пару месяцев появятся"
        } else {
            "Повторяющихся платежей не нашлось"
        }
        return "Пока не видно" to hint
    }
    // The title is the count with the three forms passed to ruPlural.
    val title = "${summary.count} ${ruPlural(summary.count, "повторяющийся", "повторяющихся", "повторяющихся")}"
    val summaryText = if (summary.notRegular > 0) {
        "$title · ${summary.notRegular} не ${
            ruPlural(summary.notRegular, "заведён регулярным", "заведены регулярными", "заведены регулярными")
        }"
    } else {
        "$title · все заведены регулярными"
    }
    // The hint joins up to two parts with " · " and is empty when neither count is positive.
    val hint = buildList {
        if (summary.priceIncreased > 0) {
            add("${ruPlural(summary.priceIncreased, "Подорожал", "Подорожали", "Подорожали")} ${summary.priceIncreased}")
        }
        if (summary.notRegular > 0) add("незаведённые — ${text(summary.notRegularAnnualCost)} в год")
    }.joinToString(" · ")
    // The hint is capitalised because it can begin with the lowercase note about unregistered
    // payments.
    return summaryText to hint.replaceFirstChar { it.uppercase() }
}

/**
 * Indexed by DayOfWeek.ordinal, which runs Monday to Sunday from 0 to 6, so the order here must
 * stay the same.
 */
private val weekdaysDative = listOf(
    "понедельникам", "вторникам", "средам", "четвергам", "пятницам", "субботам", "воскресеньям",
)

/** «по пятницам». */
internal fun weekdayDative(day: DayOfWeek): String = "по ${weekdaysDative[day.ordinal]}"

/**
 * Returns the headline value and its explanation; with no months value, both become placeholders.
 */
internal fun reserveTexts(point: ReservePoint): Pair<String, String> {
    val volume = point.months ?: return "—" to "запас не посчитать — нет расходов за прошлые месяцы"
    // Rough estimates get a "≈" prefix and name how many months the average used.
    if (point.isRough) {
        return "≈ ${oneDecimal(volume)} мес." to
            "накопления / средний расход · по ${point.monthsUsed} ${
                ruPlural(point.monthsUsed, "месяцу", "месяцам", "месяцам")
            } — пока грубо"
    }
    return "${oneDecimal(volume)} мес." to
        "накопления вне бюджета / средний расход за ${point.monthsUsed} мес."
}

/** Заголовок месяца: «Апрель, по 17-е» / «Октябрь 2025» / «Август». */
internal fun monthHeading(
    month: YearMonth,
    isPartial: Boolean,
    through: LocalDate,
    lastMonth: YearMonth,
): String = when {
    // Partial wins over the year test; the year appears only when the month's year differs from
    // lastMonth's.
    isPartial -> "${RuMonths.nominative(month)}, по ${through.day}-е"
    month.year != lastMonth.year -> "${RuMonths.nominative(month)} ${month.year}"
    else -> RuMonths.nominative(month)
}

/** Одна строка: «обычно к 20-му … · … (−9%) · 6% всех расходов». */
internal fun categoryPeriodNote(delta: Delta?, shareOfAll: Double?, clip: PeriodClip): String = buildList {
    // Without a delta only the share remains; with neither value, the result is an empty string.
    if (delta != null) {
        // The "by day N" anchor applies only to partial month periods.
        val anchor = if (clip.isPartial && clip.period is AnalyticsPeriod.Month) {
            "обычно к ${clip.through.day}-му"
        } else {
            "обычно"
        }
        add("$anchor ${text(delta.base)}")
        add(
            when {
                delta.isNew -> "новая"
                delta.diff.whole() == 0L -> "как было"
                else -> "${text(delta.diff, AmountSign.Explicit)}${
                    delta.ratio?.let { " (${signedPercentText(it)})" }.orEmpty()
                }"
            },
        )
    }
    // The share is optional and always comes last.
    shareOfAll?.let { add("${percentText(it)} всех расходов") }
}.joinToString(" · ")

/** «к среднему за 3 мес. …»; без среднего — пустая строка. */
internal fun againstAverageNote(amount: Money, average: Money?): String = average?.let {
    // diff takes the amount's currency; a zero whole difference reads "как было" instead of a
    // signed amount.
    val diff = Money(amount.amountMinor - it.amountMinor, amount.currency)
    "к среднему за 3 мес. ${if (diff.whole() == 0L) "как было" else text(diff, AmountSign.Explicit)}"
}.orEmpty()

/** Отметки на оси дней месяца: 1-е, 10-е, 20-е и последний день (индексы с нуля). */
internal fun monthDayTicks(length: Int): List<Int> = listOf(0, 9, 19, length - 1)

/**
 * Turns a zero-based index from monthDayTicks into a date: 0 is the 1st and 19 is the 20th, and an
 * index past the month's length moves into the next month.
 */
internal fun dayOfMonth(month: YearMonth, index: Int): LocalDate =
    month.firstDay.plus(index, DateTimeUnit.DAY)
