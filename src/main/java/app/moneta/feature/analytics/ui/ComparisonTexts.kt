/*
 * Builds the Russian strings for the analytics screens: comparison headlines, footnotes and base
 * labels, "why" verdicts, day titles, heat-map labels and share texts. Most functions choose their
 * wording by ComparisonBase, by whether the period is an AnalyticsPeriod.Month and by whether the
 * PeriodClip is partial. Other periods fall back to generic wording that uses the period noun.
 * Partial-month texts all pass through sameDay, so the compared day never runs past the other
 * month's last day. The functions keep no state, so they can be called in any order.
 */
package app.moneta.feature.analytics.ui

import app.moneta.core.analytics.AnalyticsPeriod
import app.moneta.core.analytics.PeriodClip
import app.moneta.core.analytics.report.ComparisonBase
import app.moneta.core.analytics.yearAgo
import app.moneta.core.designsystem.format.AmountSign
import app.moneta.core.designsystem.format.ruPlural
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.Money
import app.moneta.feature.analytics.state.RuMonths
import app.moneta.feature.analytics.state.label
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.YearMonth
import kotlinx.datetime.yearMonth
import kotlin.math.abs

/**
 * Lowercase nominative weekday names. dayTitle reads them with getValue, so every DayOfWeek must
 * stay in the map or the call throws.
 */
private val weekdayNames = mapOf(
    DayOfWeek.MONDAY to "понедельник",
    DayOfWeek.TUESDAY to "вторник",
    DayOfWeek.WEDNESDAY to "среда",
    DayOfWeek.THURSDAY to "четверг",
    DayOfWeek.FRIDAY to "пятница",
    DayOfWeek.SATURDAY to "суббота",
    DayOfWeek.SUNDAY to "воскресенье",
)

/** Творительный падеж месяцев, по порядку с января. */
private val monthsInstrumental = listOf(
    "январём", "февралём", "мартом", "апрелем", "маем", "июнем",
    "июлем", "августом", "сентябрём", "октябрём", "ноябрём", "декабрём",
)

/** Порог «меньше X» для строк сравнения: 500 единиц валюты в минорных. */
internal fun compareThreshold(currency: CurrencyCode): Money =
    Money(amountMinor = unitMinor(currency) * 500L, currency = currency)

/** Порог для трендов: 5000 единиц валюты в минорных. */
internal fun trendThreshold(currency: CurrencyCode): Money =
    Money(amountMinor = unitMinor(currency) * 5000L, currency = currency)

/**
 * Gives the period noun in three cases. The nominative is read by baseLabel, the prepositional by
 * compareHeadline and the dative by whyDeltaSuffix.
 */
internal fun AnalyticsPeriod.noun(): PeriodNoun = when (this) {
    is AnalyticsPeriod.Month -> PeriodNoun("месяц", "месяце", "месяцу")
    is AnalyticsPeriod.Quarter -> PeriodNoun("квартал", "квартале", "кварталу")
    is AnalyticsPeriod.Year -> PeriodNoun("год", "году", "году")
    is AnalyticsPeriod.Custom -> PeriodNoun("период", "периоде", "периоду")
}

/**
 * Only PREVIOUS depends on the period: for example, a Quarter gives "к прошлому кварталу".
 */
internal fun whyDeltaSuffix(base: ComparisonBase, period: AnalyticsPeriod): String {
    return when (base) {
        ComparisonBase.AVERAGE_3 -> "к обычному"

        ComparisonBase.PREVIOUS -> "к прошлому ${period.noun().dative}"

        ComparisonBase.YEAR_AGO -> "за год"
    }
}

/**
 * Заголовок и пояснение, когда базы для сравнения нет.
 * [fullMonths] — для [ComparisonBase.AVERAGE_3], [historyStart] — для [ComparisonBase.YEAR_AGO].
 */
internal fun noBaseTexts(base: ComparisonBase, historyStart: LocalDate?, fullMonths: Int): Pair<String, String> =
    when (base) {
        ComparisonBase.AVERAGE_3 -> "Для среднего нужно 3 полных месяца" to
            "Сейчас полных месяцев $fullMonths. Пока сравните с прошлым месяцем."

        ComparisonBase.PREVIOUS -> "Прошлого периода в истории нет" to
            "Сравнение появится, когда закончится первый месяц с операциями."

        ComparisonBase.YEAR_AGO -> {
            // With no historyStart the note is empty, so the body is only the suggestion to
            // compare with the previous month.
            val startNote = historyStart?.let { "История начинается с ${RuMonths.genitive(it.yearMonth)} ${it.year}. " }.orEmpty()
            "Год назад записей нет" to "${startNote}Сравните с прошлым месяцем."
        }
    }

/** «14 июня, суббота»; год добавляется, только если он не текущий. */
internal fun dayTitle(date: LocalDate, today: LocalDate): String {
    // The year is appended only when it differs from today's year.
    val dayLabel = if (date.year == today.year) RuMonths.day(date) else "${RuMonths.day(date)} ${date.year}"
    return "$dayLabel, ${weekdayNames.getValue(date.dayOfWeek)}"
}

/**
 * Заголовок и пояснение «почему»: по знакам вклада частоты и вклада среднего чека.
 */
internal fun whyVerdict(frequencyEffect: Money, ticketEffect: Money, extraCount: Int): WhyVerdict {
    // Signs come from whole(), not amountMinor, so an effect whose whole() is 0 counts as no
    // change in both the headline and the explanation.
    val freqSign = frequencyEffect.whole().signum()
    val ticketSign = ticketEffect.whole().signum()
    val freqUp = freqSign > 0
    val ticketUp = ticketSign > 0

    // Branch order matters. Any rise is checked before any fall, so a frequency rise with a ticket
    // drop gives "Чаще, а не дороже:".
    val headline = when {
        freqUp && ticketUp -> "Чаще и дороже:"
        freqUp -> "Чаще, а не дороже:"
        ticketUp -> "Дороже, а не чаще:"
        freqSign < 0 && ticketSign < 0 -> "Реже и дешевле:"
        freqSign < 0 -> "Реже:"
        ticketSign < 0 -> "Дешевле:"
        else -> "Как обычно:"
    }

    val why = buildList {
        // The sign of extraCount is ignored. Direction comes from freqSign, and extraCount
        // supplies only the count.
        val absExtra = abs(extraCount)
        val timesWord = ruPlural(absExtra, "раз", "раза", "раз")
        when (freqSign) {
            // For example, freqSign 1 with extraCount 3 gives "лишние 3 раза дали ≈ +…". A count
            // of 1 uses the singular form, and 0 falls back to "операций чуть больше".
            1 -> when {
                absExtra == 1 -> add("лишний раз дал ≈ ${frequencyEffect.text(AmountSign.Plus)}")
                absExtra > 0 -> add("лишние $absExtra $timesWord дали ≈ ${frequencyEffect.text(AmountSign.Plus)}")
                else -> add("операций чуть больше — ≈ ${frequencyEffect.text(AmountSign.Plus)}")
            }
            -1 -> when {
                // A negative effect is printed as its abs() with an explicit Minus sign, so the
                // minus is not doubled.
                absExtra > 0 -> add("на $absExtra ${ruPlural(absExtra, "операцию", "операции", "операций")} меньше — ≈ ${frequencyEffect.abs().text(AmountSign.Minus)}")
                else -> add("операций чуть меньше — ≈ ${frequencyEffect.abs().text(AmountSign.Minus)}")
            }
            else -> {}
        }
        // The ticket clause always comes after the frequency clause, and the two are joined with
        // ", " below.
        when (ticketSign) {
            1 -> add("чек стал больше — ≈ ${ticketEffect.text(AmountSign.Plus)}")
            -1 -> add("чек стал меньше на ≈ ${ticketEffect.abs().text()}")
            else -> {}
        }
    }

    // The list is empty only when both signs are zero.
    val explanation = if (why.isEmpty()) "ни частота, ни чек заметно не изменились." else "${why.joinToString(", ")}."
    return WhyVerdict(headline, explanation)
}

/** Подпись текущего периода; для незавершённого месяца — «Июнь по 14-е». */
internal fun currentLabel(clip: PeriodClip): String {
    val period = clip.period
    // Only a partial Month gets the "по N-е" form. Any other period, partial or not, uses its
    // plain label.
    if (period is AnalyticsPeriod.Month && clip.isPartial) {
        return "${RuMonths.nominative(period.month)} по ${clip.through.day}-е"
    }
    return period.label()
}

/**
 * Maps a Long to -1, 0 or 1, so whyVerdict can match the results as when branches 1 and -1.
 */
private fun Long.signum(): Int = when {
    this > 0L -> 1
    this < 0L -> -1
    else -> 0
}

internal fun compareHeadline(diff: Money, ratio: Double?, base: ComparisonBase, period: AnalyticsPeriod): String {
    val phrase = when (base) {
        ComparisonBase.AVERAGE_3 -> null
        // For a Month, this names the previous calendar month in the prepositional. Any other
        // period falls back to its noun, for example "в прошлом квартале".
        ComparisonBase.PREVIOUS -> (period as? AnalyticsPeriod.Month)?.month?.shiftedBy(-1)?.let { "в ${RuMonths.prepositional(it)}" }
            ?: "в прошлом ${period.noun().prepositional}"
        ComparisonBase.YEAR_AGO -> "год назад"
    }

    val whole = diff.whole()
    // A zero difference with AVERAGE_3 has no phrase, so the result is "Как обычно".
    if (whole == 0L) return phrase?.let { "Столько же, сколько $it" } ?: "Как обычно"

    val word = if (whole > 0L) "больше" else "меньше"
    val amount = diff.abs().text()
    // A null ratio leaves out the parenthesised percentage entirely.
    val pct = ratio?.let { " (${signedPercentText(it)})" }.orEmpty()
    // AVERAGE_3 reads "На X больше обычного". The other bases read "На X больше, чем <phrase>".
    return phrase?.let { "На $amount $word, чем $it$pct" } ?: "На $amount $word обычного$pct"
}

/**
 * Сноска под сравнением: с чем сравниваем и какой порог скрывает мелкие различия.
 */
internal fun compareFootnote(base: ComparisonBase, clip: PeriodClip, threshold: Money): String {
    // Null for any non-Month period, which selects the generic note in each branch.
    val currentMonth = (clip.period as? AnalyticsPeriod.Month)?.month

    val thresholdNote = "Категории, где разница меньше ${threshold.text()}, не показаны."
    val baseNote = when (base) {
        ComparisonBase.AVERAGE_3 -> {
            // averageMonths returns null exactly when the period is not a Month, so the first
            // branch covers every other period.
            val months = averageMonths(clip.period)
            when {
                months == null -> "«Обычно» — среднее трёх прошлых периодов."

                clip.isPartial -> "«Обычно» — среднее за $months на то же число месяца."

                else -> "«Обычно» — среднее за $months."
            }
        }

        ComparisonBase.PREVIOUS -> when {
            currentMonth == null -> "Сравниваем с прошлым периодом такой же длины."

            clip.isPartial -> {
                // The end day is clamped to the previous month. For example, a clip through the
                // 31st of March is compared with February days 1–28, or 1–29 in a leap year.
                val prevMonth = currentMonth.shiftedBy(-1)
                val day = clip.through.day
                "Сравниваем на то же число: 1–$day ${RuMonths.genitive(currentMonth)} против 1–${sameDay(prevMonth, day)} ${RuMonths.genitive(prevMonth)}."
            }

            else -> "Сравниваем ${RuMonths.lowerNominative(currentMonth)} с ${RuMonths.instrumental(currentMonth.shiftedBy(-1))}."
        }

        ComparisonBase.YEAR_AGO -> when {
            currentMonth == null -> "Год назад — тот же период прошлого года."

            // shiftedBy(-12) is used only to clamp the day against last year's month length. The
            // month name is the current one, and the year is written as currentMonth.year - 1.
            clip.isPartial -> "Год назад — те же числа прошлого года: 1–${sameDay(currentMonth.shiftedBy(-12), clip.through.day)} ${RuMonths.genitive(currentMonth)} ${currentMonth.year - 1}."

            else -> "Год назад — ${RuMonths.lowerNominative(currentMonth)} ${currentMonth.year - 1}."
        }
    }
    // The base note comes first, then the threshold note.
    return "$baseNote $thresholdNote"
}

/** Творительный падеж месяца: «с маем». */
private fun RuMonths.instrumental(month: YearMonth): String = monthsInstrumental[month.month.ordinal]

/**
 * Три месяца перед месяцем [period], по которым считается «Обычно»; `null` для остальных периодов.
 * [shortenYears] — короткие названия месяцев, год только если он разный.
 */
internal fun averageMonths(period: AnalyticsPeriod, shortenYears: Boolean = false): String? {
    // first is three months back and last is one month back. For a January month, first falls in
    // October and last in December of the previous year, so the shortened form shows both years.
    val month = (period as? AnalyticsPeriod.Month)?.month ?: return null
    val first = month.shiftedBy(-3)
    val last = month.shiftedBy(-1)
    return when {
        !shortenYears -> RuMonths.range(first, last)

        first.year == last.year -> "${RuMonths.short(first)} – ${RuMonths.short(last)}"

        else -> "${RuMonths.short(first)} ${first.year} – ${RuMonths.short(last)} ${last.year}"
    }
}

/** Тот же день в [month], не дальше его последнего числа. */
private fun sameDay(month: YearMonth, day: Int): Int = day.coerceAtMost(month.lastDay.day)

internal fun baseLabel(base: ComparisonBase, clip: PeriodClip): String {
    // through.day is used only in the partial Month branches.
    val days = clip.through.day
    val currentMonth = (clip.period as? AnalyticsPeriod.Month)?.month
    return when (base) {
        ComparisonBase.AVERAGE_3 ->
            if (currentMonth != null && clip.isPartial) "Обычно к ${days}-му" else "Обычно"

        ComparisonBase.PREVIOUS ->
            if (currentMonth == null) {
                "Прошлый ${clip.period.noun().nominative}"
            } else {
                val month = currentMonth.shiftedBy(-1)
                if (clip.isPartial) "К ${sameDay(month, days)} ${RuMonths.genitive(month)}" else RuMonths.nominative(month)
            }

        ComparisonBase.YEAR_AGO ->
            if (currentMonth == null) {
                "Год назад"
            } else {
                // The cast relies on yearAgo returning a Month for a Month period. A non-null
                // currentMonth means the period here is a Month.
                val ago = clip.period.yearAgo() as AnalyticsPeriod.Month
                if (clip.isPartial) {
                    "К ${sameDay(ago.month, days)} ${RuMonths.genitive(ago.month)} ${ago.month.year}"
                } else {
                    "${RuMonths.nominative(ago.month)} ${ago.month.year}"
                }
            }
    }
}

/** 762 → "0,8"; 12 345 → "1,2"; 123 456 → "123к"; 0 и меньше → null. */
internal fun heatDayLabel(whole: Long): String? {
    if (whole <= 0L) return null
    // Values of 100 000 and above are rounded to the nearest thousand: 123 456 + 500 = 123 956,
    // divided by 1000 gives 123, so the label is "123к".
    if (whole >= 100_000L) return "${(whole + 500L) / 1000L}к"
    // Smaller values are rounded to the nearest hundred, with a floor of 1, and shown as thousands
    // with one decimal. 762 gives 8, shown as "0,8". 12 345 gives 123, shown as "12,3". 30 gives
    // 1, shown as "0,1".
    val hundreds = maxOf(1L, (whole + 50L) / 100L)
    return "${hundreds / 10L},${hundreds % 10L}"
}

/** Подзаголовок карточки дня: число расходов и первые три категории. */
internal fun dayCardSubtitle(expenses: Int, categories: List<String>): String {
    val count = "$expenses ${ruPlural(expenses, "расход", "расхода", "расходов")}"
    if (categories.isEmpty()) return count
    // At most three names are listed. With five categories, the remaining two appear as "и ещё 2".
    val top = categories.take(3).joinToString(", ")
    val rest = categories.size - 3
    return if (rest > 0) "$count · $top и ещё $rest" else "$count · $top"
}

/** Доля [part] в [whole] в процентах; `null`, если [whole] не положительна. */
internal fun shareText(part: Money, whole: Money): String? {
    // Returning null for a zero or negative whole avoids dividing by zero. A part larger than the
    // whole is not clamped.
    if (whole.amountMinor <= 0L) return null
    return percentText(part.amountMinor.toDouble() / whole.amountMinor.toDouble())
}

/** «3 раза»/«1 раз»/«0 раз». */
internal fun timesText(count: Int): String = "$count ${ruPlural(count, "раз", "раза", "раз")}"
