/*
 * Builds the Russian display strings for the analytics report: reserve length in months, signed
 * changes, missing-rate notices, overspending headers, date labels and recurring-payment texts.
 * Most functions are pure formatters that share helpers. monthsWord picks the plural noun,
 * oneDecimal formats fractional numbers, and the date helpers drop the year when it equals
 * today's. Recurring patterns are classified by group(), and the note text and amount text check
 * conditions in the same order. roundChartRange is the one numeric helper; it picks an axis step
 * and bounds.
 */
package app.moneta.feature.analytics.ui

import app.moneta.core.analytics.report.PriceChange
import app.moneta.core.analytics.report.RecurrencePeriod
import app.moneta.core.analytics.report.RecurringPattern
import app.moneta.core.designsystem.format.AmountSign
import app.moneta.core.designsystem.format.formatAmount
import app.moneta.core.designsystem.format.ruPlural
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.Money
import app.moneta.feature.analytics.state.RuMonths

import kotlin.math.abs
import kotlin.math.roundToLong

import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.YearMonth
import kotlinx.datetime.yearMonth

/**
 * Indexed by Month ordinal, so it must hold twelve entries in calendar order, January first.
 */
private val monthsDative = listOf(
    "январю", "февралю", "марту", "апрелю", "маю", "июню",
    "июлю", "августу", "сентябрю", "октябрю", "ноябрю", "декабрю",
)

fun monthsWord(n: Int): String = ruPlural(n, "месяц", "месяца", "месяцев")

fun reserveMonthsText(months: Double): String {
    // Rounding to tenths comes first, so 2.96 becomes 30 tenths and prints as the whole "3
    // месяца", not a decimal. A negative whole number gets a typographic minus, and the plural is
    // chosen from its absolute value, so −2.0 gives "−2 месяца".
    val tenths = (months * 10).roundToLong()
    if (tenths % 10 == 0L) {
        val whole = (tenths / 10).toInt()
        val wholeText = if (whole < 0) "−${-whole}" else "$whole"
        return "$wholeText ${monthsWord(abs(whole))}"
    }
    // Every fractional value takes the genitive singular "месяца", whatever the number.
    return "${oneDecimal(months)} месяца"
}

fun signedOneDecimal(value: Double): String {
    val text = oneDecimal(value)
    // The plus is added only when the value rounds to at least +0.1, so 0.04 prints unsigned.
    return if ((value * 10).roundToLong() > 0) "+$text" else text
}

/**
 * Yields null when both inputs are null, so the caller can hide the line; otherwise the present
 * parts are joined with " · ".
 */
fun reserveChangeText(changeMonth: Double?, changeYear: Double?): String? =
    listOfNotNull(
        changeMonth?.let { "${signedOneDecimal(it)} за месяц" },
        changeYear?.let { "${signedOneDecimal(it)} за год" },
    ).joinToString(" · ").ifEmpty { null }

fun missingRateText(count: Int): String =
    "$count ${ruPlural(count, "сумма не учтена", "суммы не учтены", "сумм не учтено")} — нет курса"

fun throughDayText(date: LocalDate): String = "по ${date.day}-е"

/**
 * overspentMonths must not be empty, because min() and max() throw on an empty list. The plural
 * agrees with the upper bound: [2, 5] of 6 gives "Перерасход 2–5 месяцев из 6".
 */
fun overspendingTitle(overspentMonths: List<Int>, shownMonths: Int): String {
    val from = overspentMonths.min()
    val to = overspentMonths.max()
    val range = if (from == to) "$from" else "$from–$to"
    return "Перерасход $range ${monthsWord(to)} из $shownMonths"
}

/** Месяц в родительном падеже; год добавляется, если он не текущий. */
fun monthSinceText(date: LocalDate, today: LocalDate): String {
    val month = RuMonths.genitive(date.yearMonth)
    return if (date.year == today.year) month else "$month ${date.year}"
}

/** День даты; год добавляется, если он не текущий. */
fun dayText(date: LocalDate, today: LocalDate): String =
    if (date.year == today.year) RuMonths.day(date) else "${RuMonths.day(date)} ${date.year}"

/**
 * Month ordinal 0 is January, which matches index 0 of monthsDative.
 */
fun byMonthText(month: YearMonth, today: LocalDate): String =
    if (month.year == today.year) "к ${monthsDative[month.month.ordinal]}"
    else "к ${monthsDative[month.month.ordinal]} ${month.year}"

/**
 * Zero yields null, so no line is shown. A negative balance is negated, so the amount prints
 * unsigned under a different label.
 */
fun savingsTransfersLine(transfers: Money): Pair<String, String>? = when {
    transfers.amountMinor > 0 ->
        "из них переведено в накопления" to text(transfers)
    transfers.amountMinor < 0 ->
        "забрали из накоплений больше, чем отложили" to text(Money(-transfers.amountMinor, transfers.currency))
    else -> null
}

// ── Регулярные платежи: группировка, частота и пояснения ──────────────────────

fun RecurringPattern.group(): RecurringGroup = when {
    // A price change wins over irregularity, so a pattern with both lands in PriceUp.
    priceChange != null -> RecurringGroup.PriceUp
    !isRegular -> RecurringGroup.NotRegular
    else -> RecurringGroup.Regular
}

fun groupRecurring(patterns: List<RecurringPattern>): List<Pair<RecurringGroup, List<RecurringPattern>>> {
    val buckets = patterns.groupBy { it.group() }
    // Iterating the enum entries gives a fixed group order whatever the input order, and groups
    // with no patterns are skipped.
    return RecurringGroup.entries.mapNotNull { group -> buckets[group]?.let { group to it } }
}

fun recurrenceText(period: RecurrencePeriod): String = when (period) {
    RecurrencePeriod.WEEK -> "каждую неделю"
    RecurrencePeriod.MONTH -> "каждый месяц"
    RecurrencePeriod.YEAR -> "каждый год"
}

/**
 * Когда платёж повторяется: «каждую неделю, по пятницам», «каждый месяц, около 15-го»,
 * «каждый год, около 18 июля». [RecurringPattern.typicalDay] для месяца и года — день (1–31),
 * для недели — номер дня недели (1 — понедельник … 7 — воскресенье).
 */
fun recurrenceDetailText(pattern: RecurringPattern): String = when (pattern.period) {
    // typicalDay is clamped to 1..7 because DayOfWeek(Int) rejects numbers outside the ISO range.
    RecurrencePeriod.WEEK -> "${recurrenceText(pattern.period)}, ${
        weekdayDative(DayOfWeek(pattern.typicalDay.coerceIn(1, 7)))
    }"
    RecurrencePeriod.MONTH -> "${recurrenceText(pattern.period)}, около ${pattern.typicalDay}-го"
    // For yearly payments the day and month come from lastDate, not typicalDay.
    RecurrencePeriod.YEAR -> "${recurrenceText(pattern.period)}, около ${RuMonths.day(pattern.lastDate)}"
}

/** Период и сумма платежа одной строкой. */
fun recurrenceAmountText(pattern: RecurringPattern): String {
    // A changed price shows the latest amount. A varying amount shows the typical one prefixed
    // with "≈". Otherwise the typical amount is shown.
    val amount = if (pattern.priceChange != null) formatAmount(pattern.lastAmount, AmountSign.None)
    else if (pattern.amountVaries) "≈ " + formatAmount(pattern.typicalAmount, AmountSign.None, true)
    else formatAmount(pattern.typicalAmount, AmountSign.None)
    return "${recurrenceText(pattern.period)} · $amount"
}

fun recurringNoteText(pattern: RecurringPattern, mainCurrency: CurrencyCode, today: LocalDate): String? {
    val priceChange = pattern.priceChange
    // Same precedence as group(): price change, then varying amount, then an irregular payment
    // with its start month. Regular fixed payments get no note.
    return when {
        priceChange != null -> priceChangeText(priceChange, mainCurrency, today)
        pattern.amountVaries -> "сумма меняется"
        !pattern.isRegular -> "с ${monthSinceText(pattern.firstDate, today)}"
        else -> null
    }
}

/**
 * In the main currency the note shows the signed difference in minor units, tagged with the
 * current amount's currency; 500 → 600 gives +100 "с" the month of change. In any other currency
 * both amounts are shown as "old → new".
 */
fun priceChangeText(change: PriceChange, mainCurrency: CurrencyCode, today: LocalDate): String =
    if (change.current.currency == mainCurrency)
        "${number(
            Money(
                change.current.amountMinor - change.previous.amountMinor,
                change.current.currency,
            ),
            AmountSign.Explicit,
        )} с ${monthSinceText(change.since, today)}"
    else "${exactNumber(change.previous)} → ${formatAmount(change.current, AmountSign.None)}"

/** Как распознаётся регулярный платёж. */
fun recurringHowText(period: RecurrencePeriod, hasComment: Boolean): String {
    val gap = when (period) {
        RecurrencePeriod.WEEK -> "в неделю"
        RecurrencePeriod.MONTH -> "в месяц"
        RecurrencePeriod.YEAR -> "в год"
    }
    val signal = if (hasComment) "категории, сумме ±15\u00a0%, промежутку $gap ±3\u00a0дня и комментарию"
    else "категории, сумме ±15\u00a0% и промежутку $gap ±3\u00a0дня"
    return "Узнали по $signal. Операций сама аналитика не создаёт."
}

/** Пояснение, почему платежа нет в списке. */
fun noRecurringText(fullMonths: Int): String {
    val head = "Платёж считается повторяющимся после трёх похожих раз: та же категория, близкая " +
        "сумма и ровный промежуток."
    // Zero full months and fewer than three each get an extra sentence; three or more show only
    // the head.
    if (fullMonths == 0) return "$head Полных месяцев истории пока нет."
    return if (fullMonths < 3) "$head Истории пока $fullMonths ${monthsWord(fullMonths)}."
    else head
}

fun percentNumberText(percent: Long): String {
    val sign = if (percent < 0) "−" else ""  // минус типографский, не дефис
    return "$sign${abs(percent)}\u00a0%"
}

/**
 * A ratio of 0.234 rounds to 23 and gives "23 %"; −0.05 gives "−5 %".
 */
fun savingsRateText(ratio: Double): String = percentNumberText((ratio * 100).roundToLong())

/**
 * Округляет диапазон оси графика до шага из [steps]: берётся первый шаг, при котором
 * разброс данных укладывается в три деления, иначе последний. Нижняя граница округляется
 * вниз, верхняя — вверх, но не ближе одного шага к нижней.
 */
fun roundChartRange(low: Long, high: Long, steps: List<Long>): LongRange {
    // steps must not be empty, because last() throws. With low 130, high 870 and steps [100, 250,
    // 500], the spread is 740, which exceeds 300 but fits 750, so the step is 250. floorDiv then
    // gives lower 0 and upper 1000, so the range is 0..1000. floorDiv rounds toward negative
    // infinity, so negative bounds also round outward.
    val step = steps.firstOrNull { (high - low) <= it * 3 } ?: steps.last()
    val lower = low.floorDiv(step) * step
    val upper = maxOf((high + step - 1).floorDiv(step) * step, lower + step)
    return lower..upper
}
