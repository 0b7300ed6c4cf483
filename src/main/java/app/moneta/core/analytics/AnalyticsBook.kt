package app.moneta.core.analytics

import app.moneta.core.analytics.internal.BalanceHistory
import app.moneta.core.analytics.internal.FlowExtractor
import app.moneta.core.analytics.internal.MainConverter
import app.moneta.core.analytics.internal.RecurringDetector
import app.moneta.core.analytics.report.RecurringPattern
import app.moneta.core.budget.BudgetCalculator
import app.moneta.core.budget.BudgetInput
import app.moneta.core.budget.BudgetLedger
import app.moneta.core.model.account.Account
import app.moneta.core.model.account.AccountId
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.operation.DebtDirection
import app.moneta.core.model.operation.OperationDetails
import app.moneta.core.model.tag.TagId
import kotlinx.datetime.LocalDate
import kotlinx.datetime.YearMonth
import kotlinx.datetime.yearMonth

/**
 * Aggregated, pre-indexed view of the history for analytics. Built once from an
 * [AnalyticsInput]; every query is then cheap.
 */
class AnalyticsBook internal constructor(
    internal val input: AnalyticsInput,
    /** Flows extracted from the operations, with detected recurring marks applied. */
    val flows: List<AnalyticsFlow>,
    /** Warnings reported by [FlowExtractor]. */
    val warnings: List<AnalyticsWarning>,
    /** Recurring patterns found by [RecurringDetector], including user-hidden ones. */
    internal val patterns: List<RecurringPattern> = emptyList(),
) {
    /** Date of the first flow. Null = no flows. */
    val historyStart: LocalDate? = flows.firstOrNull()?.date

    /** Calendar months from [historyStart] to [today]; 0 when there is no history. */
    val fullMonthsOfHistory: Int =
        historyStart?.let { maxOf(0, it.yearMonth.monthsUntil(input.today.yearMonth)) } ?: 0

    internal val parentOf: Map<CategoryId, CategoryId?> =
        input.categories.associate { it.id to it.parentId }
    internal val byMonth: Map<YearMonth, MonthAgg> =
        HashMap<YearMonth, MonthAgg>().also { months ->
            for (flow in flows) {
                val agg = months.getOrPut(flow.date.yearMonth) { MonthAgg(flow.date.yearMonth) }
                agg.flows.add(flow)
                val signed = flow.signedExpense()
                // Every flow that is not INCOME adds its signedExpense value to the expense
                // totals, not only EXPENSE flows.
                if (flow.type != FlowType.INCOME) {
                    agg.expenseByCategory.merge(flow.categoryId, signed, Long::plus)
                    agg.expenseByTop.merge(flow.topCategoryId, signed, Long::plus)
                    // Day 1 maps to index 0 and day 31 to index 30.
                    agg.dailyExpense[flow.date.day - 1] += signed
                    agg.expenseNet += signed
                }
                if (flow.type == FlowType.EXPENSE) {
                    // Only EXPENSE flows are counted. Other non-income types change the amounts
                    // but not the counts.
                    agg.expenseCountByCategory.merge(flow.categoryId, 1, Int::plus)
                }
                // Savings transfers never reach income. A savings flow that is not EXPENSE goes to
                // savingsBack.
                if (flow.isSavingsTransfer) {
                    if (flow.type == FlowType.EXPENSE) agg.savingsOut += flow.amount.amountMinor
                    else agg.savingsBack += flow.amount.amountMinor
                } else if (flow.type == FlowType.INCOME) {
                    agg.income += flow.amount.amountMinor
                }
            }
        }
    internal val converter = MainConverter(input.mainCurrency, input.rates)
    // Per-account deltas over the full history, up to today.
    internal val balances: Map<AccountId, BalanceHistory>
    internal val debts: Map<AccountId, BalanceHistory>

    init {
        // Only operations dated on or before today count toward balances and debts, so scheduled
        // future operations never move them.
        val counted = input.operations.filter { it.date <= input.today }
        val b = HashMap<AccountId, MutableList<Pair<Long, Long>>>()
        val d = HashMap<AccountId, MutableList<Pair<Long, Long>>>()
        val accountIds = input.accounts.map { it.id }.toSet()
        fun addB(id: AccountId, date: LocalDate, delta: Long) {
            // Operations that reference an account missing from input.accounts are dropped here,
            // so they get no balance or debt history.
            if (id in accountIds) b.getOrPut(id) { mutableListOf() } += date.toEpochDays() to delta
        }
        fun addD(id: AccountId, date: LocalDate, delta: Long) {
            if (id in accountIds) d.getOrPut(id) { mutableListOf() } += date.toEpochDays() to delta
        }
        counted.forEach { op ->
            when (val det = op.details) {
                is OperationDetails.Expense ->
                    addB(det.accountId, op.date, -det.amountMinor)
                is OperationDetails.Income ->
                    addB(det.accountId, op.date, det.amountMinor)
                is OperationDetails.Debt -> {
                    val given = det.direction == DebtDirection.GIVEN
                    addB(det.accountId, op.date, if (given) -det.amountMinor else det.amountMinor)
                    // Debt moves in opposite directions on the two maps. Giving 500 takes 500 from
                    // the account balance and adds 500 to the debt, and receiving does the
                    // reverse.
                    addD(det.accountId, op.date, if (given) det.amountMinor else -det.amountMinor)
                }
                is OperationDetails.Transfer -> {
                    addB(det.fromAccountId, op.date, -det.fromAmountMinor)
                    // Each transfer side uses its own amount, so a cross-currency transfer can
                    // take 10000 from one account and add 9200 to the other.
                    addB(det.toAccountId, op.date, det.toAmountMinor)
                }
            }
        }
        balances = b.mapValues { BalanceHistory.of(it.value) }
        debts = d.mapValues { BalanceHistory.of(it.value) }
    }

    /**
     * Ledger of the current budget month, computed once on first access.
     * [ledger] returns this instance for any month up to [AnalyticsInput.today]'s month.
     * Null = budget not set up.
     */
    private val currentLedger: BudgetLedger? by lazy {
        // The ledger is calculated through today's month, which is the month ledger() reuses for
        // any earlier through.
        input.budgetStartMonth?.let { BudgetCalculator.calculate(budgetInput(it), input.today.yearMonth) }
    }

    val mainCurrency get() = input.mainCurrency
    val today: LocalDate get() = input.today

    /** True while there are no operations. */
    val isEmpty: Boolean get() = input.operations.isEmpty()

    /** Budget ledger through [through]. Null when no budget start month is set. */
    internal fun ledger(through: YearMonth): BudgetLedger? {
        val start = input.budgetStartMonth ?: return null
        return if (through <= input.today.yearMonth) currentLedger // memoized; identical math
        else BudgetCalculator.calculate(budgetInput(start), through)
    }

    /**
     * Exact minor-unit spend per category (top-level when [byTop]) over a date range,
     * optionally limited to flows carrying [tagId].
     */
    internal fun spend(from: LocalDate, to: LocalDate, tagId: TagId?, byTop: Boolean = true): Map<CategoryId, Long> {
        val out = HashMap<CategoryId, Long>()
        var month = from.yearMonth
        val last = to.yearMonth
        while (month <= last) {
            val agg = byMonth[month]
            if (agg != null) {
                // Untagged full month: use the pre-aggregated maps. Tagged or partial months
                // scan the month's flows.
                if (tagId == null && from <= month.firstDay && to >= month.lastDay) {
                    (if (byTop) agg.expenseByTop else agg.expenseByCategory)
                        .forEach { (k, v) -> out.merge(k, v) { a, b -> a + b } }
                } else {
                    // This is the same rule the month aggregates use: INCOME is skipped and every
                    // other type adds its signedExpense value. It also keeps only flows dated
                    // inside [from, to].
                    agg.flows.forEach { f ->
                        if (f.date < from || f.date > to || f.type == FlowType.INCOME) return@forEach
                        if (tagId != null && tagId !in f.tagIds) return@forEach
                        val key = if (byTop) f.topCategoryId else f.categoryId
                        out.merge(key, f.signedExpense()) { x, y -> x + y }
                    }
                }
            }
            // Months run inclusively from from's month to to's month. If from is after to, the
            // result is an empty map.
            month = month.plusMonths(1)
        }
        return out
    }

    /** Minor-unit balance of [account] as of [date] (≤). */
    internal fun balanceOf(account: Account, date: LocalDate): Long =
        (if (account.startDate <= date) account.startBalance.amountMinor else 0L) +
            (balances[account.id]?.at(date) ?: 0L)

    /** Debt recorded on [account] as of [date]. 0 = no debt. */
    internal fun debtOf(account: Account, date: LocalDate): Long =
        debts[account.id]?.at(date) ?: 0L

    /**
     * Operations are passed unfiltered, unlike the balance init. input.today goes along
     * separately.
     */
    private fun budgetInput(start: YearMonth) = BudgetInput(
        input.mainCurrency, start, input.accounts, input.categories, input.operations,
        input.allocations, input.rates, input.today,
    )

    /** True iff [id] is within (or equal to) [ancestor]. The walk stops after 16 steps so a
     *  parent cycle cannot hang it. */
    internal fun isWithin(id: CategoryId, ancestor: CategoryId): Boolean {
        var cur: CategoryId? = id
        var depth = 0
        // The id itself is checked first, so isWithin(x, x) is true. Chains deeper than 16 return
        // false even if the ancestor lies beyond them.
        while (cur != null && depth < 16) {
            if (cur == ancestor) return true
            // A category missing from parentOf gives null here and ends the walk.
            cur = parentOf[cur]
            depth++
        }
        return false
    }

    companion object {
        fun build(input: AnalyticsInput): AnalyticsBook {
            val extracted = FlowExtractor.extract(input)
            // Recurring patterns: only those not hidden by the user mark flows as DETECTED;
            // flows that already carry a mark keep it.
            val detected = RecurringDetector.detect(
                input, extracted.flows, MainConverter(input.mainCurrency, input.rates),
            )
            // Hidden patterns are filtered out only for marking. The book still receives every
            // detected pattern.
            val recurringIds = detected.filter { it.key !in input.hiddenPatterns }
                .flatMap { it.occurrences }
                .mapTo(HashSet()) { it.operationId }
            val flows = extracted.flows.map { f ->
                if (f.recurring == null && f.operationId in recurringIds)
                    f.copy(recurring = app.moneta.core.analytics.RecurringMark.DETECTED) else f
            }
            return AnalyticsBook(input, flows, extracted.warnings, detected)
        }
    }
}
