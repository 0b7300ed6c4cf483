/*
 * Builds a reserve report for a run of months ending at the period's last month, capped at today.
 * For each month, reservePoint sums the converted balances of out-of-budget savings accounts. It
 * divides that sum by the average net expense of up to six preceding months within the book's
 * history. reserve collects these points, compares the latest with one and twelve months earlier,
 * and lists the out-of-budget accounts.
 */
package app.moneta.core.analytics.report

import app.moneta.core.analytics.AnalyticsBook
import app.moneta.core.analytics.AnalyticsPeriod
import app.moneta.core.analytics.plusMonths
import app.moneta.core.model.money.Money
import kotlinx.datetime.LocalDate
import kotlinx.datetime.YearMonth
import kotlinx.datetime.yearMonth

private const val EXPENSE_MONTHS = 6

/** The money the household holds in savings at [asOf] and its average expense of the six months before [month]. */
private fun reservePoint(book: AnalyticsBook, month: YearMonth, asOf: LocalDate): ReservePoint {
    val savings = book.input.accounts
        .filter { !it.inBudget && it.countInSavings }
        .sumOf { account ->
            val balance = book.balanceOf(account, asOf)
            if (balance == 0L) {
                0L
            } else {
                // A balance that cannot be converted adds nothing to the sum.
                book.converter.convert(Money(balance, account.currency), asOf)?.amountMinor ?: 0L
            }
        }
    val historyStart = book.historyStart?.yearMonth
    val monthsUsed = monthRange(month.plusMonths(-EXPENSE_MONTHS), month.plusMonths(-1))
        .filter { historyStart != null && it >= historyStart }
    val expenseAverage = monthsUsed
        .sumOf { (book.byMonth[it]?.expenseNet ?: 0L) - (book.byMonth[it]?.savingsOut ?: 0L) }
        .takeIf { monthsUsed.isNotEmpty() }
        ?.let { roundDiv(it, monthsUsed.size) }
    val averageExpense = expenseAverage?.let { book.money(it) }
    // A zero or negative average yields no months figure, which avoids dividing by zero.
    val months = if (expenseAverage != null && expenseAverage > 0L) {
        savings.toDouble() / expenseAverage
    } else {
        null
    }

    return ReservePoint(
        month = month,
        date = asOf,
        savings = book.money(savings),
        averageExpense = averageExpense,
        months = months,
        monthsUsed = monthsUsed.size,
        isRough = monthsUsed.size < EXPENSE_MONTHS,
    )
}

/**
 * The reserve over [months] months ending with the period's last month (at most the current month).
 * The average expense leaves out the money moved out to savings.
 */
fun AnalyticsBook.reserve(
    period: AnalyticsPeriod,
    months: Int = 12,
): ReserveReport {
    val reserveDate = minOf(period.to, today)
    val reserveMonth = minOf(period.lastMonth, today.yearMonth)

    fun pointAt(month: YearMonth): ReservePoint = reservePoint(
        this,
        month,
        if (month == reserveMonth) reserveDate else month.lastDay,
    )

    // With months = 12 and a March reserve month, this covers the previous April through March;
    // points.last() needs months to be at least 1.
    val points = monthRange(reserveMonth.plusMonths(-(months - 1)), reserveMonth).map(::pointAt)
    val current = points.last()

    fun change(monthsBack: Int): Double? {
        // The earlier point is recomputed rather than read from points, since twelve months back
        // lies outside the default window.
        val earlier = pointAt(reserveMonth.plusMonths(-monthsBack)).months
        val recent = current.months
        return if (earlier == null || recent == null) null else recent - earlier
    }

    // Accounts outside the budget; archived ones only while they still hold a balance.
    val accounts = input.accounts
        .filter { !it.inBudget }
        .mapNotNull { account ->
            val balance = balanceOf(account, reserveDate)
            if (account.archived && balance == 0L) {
                return@mapNotNull null
            }
            val original = Money(balance, account.currency)

            // The converted amount is null when conversion fails, while the balance stays in the
            // account's currency.
            SavingsAccount(account.id, account.countInSavings, original, converter.convert(original, reserveDate))
        }

    return ReserveReport(
        current = current,
        changeMonth = change(1),
        changeYear = change(12),
        points = points,
        accounts = accounts,
    )
}
