package app.moneta.core.analytics.report

import app.moneta.core.analytics.AnalyticsBook
import app.moneta.core.analytics.AnalyticsPeriod
import app.moneta.core.analytics.AnalyticsWarning
import app.moneta.core.analytics.plusMonths
import app.moneta.core.model.account.AccountType
import app.moneta.core.model.money.Money
import kotlinx.datetime.LocalDate
import kotlinx.datetime.YearMonth
import kotlinx.datetime.yearMonth

// --- Wealth ---------------------------------------------------------------

/** Wealth report. */
data class CapitalReport(
    val asOf: LocalDate,
    val total: Money,
    /** Change since the start of the current month. */
    val changeSinceMonthStart: Money,
    val changeOverWindow: Money,
    /** One point per month. */
    val points: List<CapitalPoint>,
    val composition: CapitalComposition,
    val warnings: List<AnalyticsWarning>,
)

/**
 * Sums every account on one date in base currency. A balance or debt with no rate is left out of
 * every sum and reported as a warning instead.
 */
private fun AnalyticsBook.snapshot(date: LocalDate): Snapshot {
    var budgetAmount = 0L
    var budgetAccounts = 0
    var debtMinor = 0L
    val offBudget = mutableListOf<AccountPart>()
    val loans = mutableListOf<AccountPart>()
    val warnings = mutableListOf<AnalyticsWarning>()
    for (account in input.accounts) {
        val balance = balanceOf(account, date)
        val debt = debtOf(account, date)
        // Loans never count as budget accounts, and archived ones count only while they still hold
        // money. This runs before the zero skip, so empty active accounts are counted.
        if (account.inBudget && account.type != AccountType.LOAN && (!account.archived || balance != 0L)) {
            budgetAccounts++
        }
        if (balance == 0L && debt == 0L) continue
        // Money is converted only where it is actually held.
        if (balance != 0L) {
            val money = Money(balance, account.currency)
            val inBase = converter.convert(money, date)
            when {
                inBase == null -> warnings += AnalyticsWarning.MissingBalanceRate(account.id, date, account.currency)
                account.type == AccountType.LOAN -> loans += AccountPart(account.id, money, inBase)
                account.inBudget -> budgetAmount += inBase.amountMinor
                else -> offBudget += AccountPart(account.id, money, inBase)
            }
        }
        if (debt != 0L) {
            val inBase = converter.convert(Money(debt, account.currency), date)
            if (inBase == null) {
                warnings += AnalyticsWarning.MissingBalanceRate(account.id, date, account.currency)
            } else {
                debtMinor += inBase.amountMinor
            }
        }
    }
    // The total adds all four parts, so an account contributes both the balance it was filed under
    // and its debt.
    val total = budgetAmount + debtMinor + offBudget.sumOf { it.amount.amountMinor } + loans.sumOf { it.amount.amountMinor }
    return Snapshot(total, budgetAccounts, budgetAmount, offBudget, debtMinor, loans, warnings)
}

/**
 * The balance chart: for every month the balance on the day of its end, capped by the
 * selected period — the data of a period that is still running goes in up to today.
 * [composition] is taken on the report date; the change over the period is measured
 * from the balance at the end of the month before the first one shown.
 */
public fun AnalyticsBook.capital(period: AnalyticsPeriod, months: Int = 12): CapitalReport {
    // The report date is the period end or today, whichever comes first.
    val reportDate = minOf(period.to, today)
    val capped = minOf(period.lastMonth, today.yearMonth)
    // With months = 12 and capped = March, the span runs from April of the previous year through
    // March.
    val span = monthRange(capped.plusMonths(-(months - 1)), capped)
    // The balance on a month's end is counted only up to the report date; in the current
    // month and beyond it is the report date itself.
    fun pointDate(month: YearMonth): LocalDate =
        if (month != today.yearMonth && month.lastDay <= reportDate) month.lastDay else reportDate

    val base = snapshot(span.first().plusMonths(-1).lastDay)
    // A set, so the same warning from several snapshots is reported once, in first-seen order.
    val warnings = linkedSetOf<AnalyticsWarning>()

    // Starting from the base makes the first month's delta relative to the month before the span.
    var previous = base.total
    val points = span.map { month ->
        val snapshot = snapshot(pointDate(month))
        warnings += snapshot.warnings
        val point = CapitalPoint(
            month = month,
            date = pointDate(month),
            total = money(snapshot.total),
            change = money(snapshot.total - previous),
        )
        previous = snapshot.total
        point
    }

    val current = snapshot(reportDate)
    warnings += current.warnings
    // Measured from the end of the previous calendar month, whatever the chart span.
    val changeOverMonth = current.total - snapshot(reportDate.yearMonth.plusMonths(-1).lastDay).total

    return CapitalReport(
        asOf = reportDate,
        total = money(current.total),
        changeSinceMonthStart = money(changeOverMonth),
        changeOverWindow = money(points.last().total.amountMinor - base.total),
        points = points,
        composition = CapitalComposition(
            budgetAccounts = BudgetAccountsPart(current.budgetCount, money(current.budgetAmount)),
            offBudget = current.offBudget,
            debts = money(current.debts),
            loans = current.loans,
        ),
        warnings = warnings.toList(),
    )
}
