/*
 * Checks the text helpers for amounts, rates, Russian plurals, dates and recurrence rules, plus
 * the rate line of operation entry, against fixed strings. Each test feeds known values and
 * compares exact output, so spacing, separators and the minus sign all count. t lets expectations
 * be written with ordinary characters: a space becomes the thousands separator, `_` the no-break
 * space and "-" the minus sign U+2212.
 */
package app.moneta.core.designsystem

import app.moneta.core.designsystem.format.AmountSign
import app.moneta.core.designsystem.format.RecurrenceText
import app.moneta.core.designsystem.format.RuDates
import app.moneta.core.designsystem.format.formatAmount
import app.moneta.core.designsystem.format.formatRate
import app.moneta.core.designsystem.format.ruPlural
import app.moneta.core.model.common.PeriodUnit
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.FixedDecimal
import app.moneta.core.model.money.Money
import app.moneta.core.model.recurring.RecurrenceRule
import app.moneta.feature.operations.entry.logic.ConversionText
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.YearMonth
import org.junit.Assert.assertEquals
import org.junit.Test

/** The text rules in core/designsystem/format that every screen shows. */
class FormatTest {
    /** In expectations a space stands for the thousands separator and `_` for the no-break space. */
    private fun t(s: String) = s.replace(" ", "\u2009\u2060").replace("_", "\u00A0").replace("-", "\u2212")

    /**
     * Amounts are given in minor units: 150_000 AMD is 1 500,00 and prints as 1 500, while 150_050
     * keeps ,50.
     */
    @Test fun amounts() {
        val amd = CurrencyCode("AMD")
        val usd = CurrencyCode("USD")
        // Drams drop an all-zero fraction only; other currencies keep their minor digits.
        assertEquals(t("1 500_֏"), formatAmount(150_000, amd, AmountSign.None))
        assertEquals(t("1 500,50_֏"), formatAmount(150_050, amd, AmountSign.None))
        // −123_456_789 cents is −1 234 567,89 with the minus sign from Auto.
        assertEquals(t("-1 234 567,89_$"), formatAmount(-123_456_789, usd, AmountSign.Auto))
        // JPY has no minor digits, so 1234 is 1 234; KWD has three, so 1234 is 1,234.
        assertEquals(t("1 234_¥"), formatAmount(1234, CurrencyCode("JPY"), AmountSign.None))
        assertEquals(t("1,234_KWD"), formatAmount(1234, CurrencyCode("KWD"), AmountSign.None))
        // Signs: Explicit leaves zero bare, Minus/Plus force theirs.
        assertEquals(t("+0,05_$"), formatAmount(5, usd, AmountSign.Explicit))
        assertEquals(t("0,00_$"), formatAmount(0, usd, AmountSign.Explicit))
        assertEquals(t("-12,00_$"), formatAmount(1200, usd, AmountSign.Minus))
        assertEquals(t("+12,00_$"), formatAmount(1200, usd, AmountSign.Plus))
        // Whole units round half away from zero before grouping.
        assertEquals(t("1 000_$"), formatAmount(99_950, usd, AmountSign.None, wholeUnits = true))
        assertEquals(t("-100_$"), formatAmount(-9_950, usd, AmountSign.Auto, wholeUnits = true))
    }

    /**
     * formatRate uses a decimal comma: 400.125 rounds up to 400,13, 1.23456 shows as 1,2346 and
     * 0.0012345 as 0,001235.
     */
    @Test fun rates() {
        fun rate(s: String) = formatRate(FixedDecimal.parse(s))
        assertEquals("400,00", rate("400"))
        assertEquals("400,13", rate("400.125"))
        assertEquals(t("1 234,50"), rate("1234.5"))
        assertEquals("1,2346", rate("1.23456"))
        assertEquals("0,001235", rate("0.0012345"))
        // The entry's rate line keeps two decimals, four below one.
        val amd = CurrencyCode("AMD")
        val usd = CurrencyCode("USD")
        // 38 745,00 ֏ over 100,00 $ is 387,45 per dollar; 2,58 $ over 1 000,00 ֏ is 0,00258, shown
        // as 0,0026.
        assertEquals("1\u00A0$ = 387,45\u00A0֏", ConversionText.rateText(Money(100_00, usd), Money(38_745_00, amd)))
        assertEquals("1\u00A0֏ = 0,0026\u00A0$", ConversionText.rateText(Money(1_000_00, amd), Money(2_58, usd)))
    }

    /**
     * 1, 21 and −101 take the first form, 3 and 42 the second, and 0, 11, 12, 112 and 25 the
     * third, so the teens go with the third form.
     */
    @Test fun plurals() {
        fun days(n: Int) = ruPlural(n, "день", "дня", "дней")
        assertEquals(listOf("день", "день", "день"), listOf(1, 21, -101).map(::days))
        assertEquals(listOf("дня", "дня"), listOf(3, 42).map(::days))
        assertEquals(listOf("дней", "дней", "дней", "дней", "дней"), listOf(0, 11, 12, 112, 25).map(::days))
    }

    /**
     * Today and yesterday get a word before the date; another year adds the year and the weekday,
     * and the "Вчера" check works across the new year.
     */
    @Test fun dates() {
        val today = LocalDate(2025, 5, 14)
        assertEquals("Сегодня, 14 мая", RuDates.dayHeader(today, today))
        assertEquals("Вчера, 13 мая", RuDates.dayHeader(LocalDate(2025, 5, 13), today))
        assertEquals("12 мая, Пн", RuDates.dayHeader(LocalDate(2025, 5, 12), today))
        assertEquals("31 декабря 2024, Вт", RuDates.dayHeader(LocalDate(2024, 12, 31), today))
        assertEquals("Вчера, 31 декабря", RuDates.dayHeader(LocalDate(2024, 12, 31), LocalDate(2025, 1, 1)))
        // shortDate adds the year only when it differs from today's.
        assertEquals(listOf("сегодня", "вчера", "3 мар", "3 мар 2024"), listOf(today, LocalDate(2025, 5, 13), LocalDate(2025, 3, 3), LocalDate(2024, 3, 3)).map { RuDates.shortDate(it, today) })
        assertEquals("Апрель", RuDates.monthName(YearMonth(2025, 4), 2025))
        // monthName adds the year only when it differs from the year passed in.
        assertEquals("Январь 2024", RuDates.monthName(YearMonth(2024, 1), 2025))
        assertEquals("апреля апрель апреле", with(YearMonth(2025, 4)) { "${RuDates.genitive(this)} ${RuDates.nominative(this)} ${RuDates.prepositional(this)}" })
    }

    /**
     * All rules start on 14 April 2025; describe, ending, frequencyBadge, nextLabel and dueBadge
     * are each checked on a few cases.
     */
    @Test fun recurrenceTexts() {
        val start = LocalDate(2025, 4, 14) // a Monday
        fun rule(unit: PeriodUnit, step: Int = 1, days: Set<DayOfWeek> = emptySet(), monthDay: Int? = null, count: Int? = null, end: LocalDate? = null) =
            RecurrenceRule(start, end, unit, step, days, monthDay, count)
        val week = setOf(DayOfWeek.FRIDAY, DayOfWeek.MONDAY, DayOfWeek.WEDNESDAY)
        // A month day of 31 is described as the last day of the month.
        assertEquals("каждый месяц, в последний день", RecurrenceText.describe(rule(PeriodUnit.MONTH, monthDay = 31)))
        assertEquals("раз в 3 месяца, 25-го", RecurrenceText.describe(rule(PeriodUnit.MONTH, 3, monthDay = 25)))
        // The days are given as Friday, Monday, Wednesday yet print from Monday on.
        assertEquals("каждую неделю, пн, ср и пт", RecurrenceText.describe(rule(PeriodUnit.WEEK, days = week)))
        assertEquals("раз в 5 дней", RecurrenceText.describe(rule(PeriodUnit.DAY, 5)))
        // A yearly rule takes its day and month from the start date.
        assertEquals("каждый год, 14 апреля", RecurrenceText.describe(rule(PeriodUnit.YEAR)))

        assertEquals("до 20 мая 2026", RecurrenceText.ending(rule(PeriodUnit.MONTH, end = LocalDate(2026, 5, 20))))
        // Twelve monthly payments from 14 April 2025 end on 14 March 2026.
        assertEquals("12 платежей, последний 14 мар", RecurrenceText.ending(rule(PeriodUnit.MONTH, count = 12)))
        assertEquals("без окончания", RecurrenceText.ending(rule(PeriodUnit.MONTH)))

        assertEquals("еженедельно", RecurrenceText.frequencyBadge(rule(PeriodUnit.WEEK)))
        assertEquals("пн, ср и пт", RecurrenceText.frequencyBadge(rule(PeriodUnit.WEEK, days = week)))
        // With a step of 2 the badge shows the interval instead of the days.
        assertEquals("раз в 2 нед.", RecurrenceText.frequencyBadge(rule(PeriodUnit.WEEK, 2, days = week)))
        assertEquals("ежемесячно", RecurrenceText.frequencyBadge(rule(PeriodUnit.MONTH)))

        val today = LocalDate(2025, 5, 14)
        // finished wins even when the date is today.
        assertEquals("завершена", RecurrenceText.nextLabel(today, today, finished = true))
        // A date before today reads as waiting since that date.
        assertEquals("ждёт с 1 мая", RecurrenceText.nextLabel(LocalDate(2025, 5, 1), today, finished = false))
        assertEquals("сегодня", RecurrenceText.nextLabel(today, today, finished = false))
        assertEquals("завтра", RecurrenceText.nextLabel(LocalDate(2025, 5, 15), today, finished = false))
        // A date in another year shows the year.
        assertEquals("2 янв 2026", RecurrenceText.nextLabel(LocalDate(2026, 1, 2), today, finished = false))
        assertEquals("с 5 мая", RecurrenceText.dueBadge(LocalDate(2025, 5, 5), today))
    }
}
