/*
 * Turns a budget input into a month-by-month ledger in the main currency. Account start balances
 * and operations are first sorted into per-month buckets of inflow lines, category activity lines
 * and warnings. Movement before the start month also folds into per-account opening balances.
 * Allocations are converted and summed per month and category. A single pass from the start month
 * then builds each envelope and the free figure, carrying positive envelope balances and the free
 * total forward. A missing exchange rate drops the affected amount and leaves a warning in a month
 * bucket.
 */
package app.moneta.core.budget

import app.moneta.core.model.account.AccountId
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.category.CategoryKind
import app.moneta.core.model.money.Money
import app.moneta.core.model.operation.DebtDirection
import app.moneta.core.model.operation.Operation
import app.moneta.core.model.operation.OperationDetails

import kotlinx.datetime.YearMonth
import kotlinx.datetime.minusMonth
import kotlinx.datetime.plusMonth
import kotlinx.datetime.yearMonth

object BudgetCalculator {

    fun calculate(input: BudgetInput, through: YearMonth): BudgetLedger {
        val startMonth = input.startMonth
        val start = startMonth.firstDay
        val mainCurrency = input.mainCurrency
        val conversions = Converter(mainCurrency, input.rates)
        val accounts = input.accounts.associateBy { it.id }

        // Buckets are created on demand by bucket(), and a month with no bucket later reads as an
        // empty MonthBucket.
        val buckets = HashMap<YearMonth, MonthBucket>()
        // Opening amounts stay in each account's own currency, in minor units, until they are
        // converted once at the start date. The insertion order of this map becomes the order of
        // the opening lines.
        val openingByAccount = LinkedHashMap<AccountId, Long>()

        fun bucket(month: YearMonth): MonthBucket = buckets.getOrPut(month) { MonthBucket() }
        // An account missing from the input counts as outside the budget here, while currency()
        // throws for it.
        fun isBudget(accountId: AccountId) = accounts[accountId]?.inBudget == true
        fun currency(accountId: AccountId) = accounts.getValue(accountId).currency
        fun addOpening(accountId: AccountId, amount: Long) {
            openingByAccount[accountId] = addExact(openingByAccount[accountId] ?: 0L, amount)
        }
        // Only movements dated before the start date on budget accounts shift the opening balance.
        // For example, a start balance of 1000 and an expense of 200 before the start give 800.
        fun adjustOpening(operation: Operation, accountId: AccountId, amount: Long) {
            if (operation.date < start && isBudget(accountId)) addOpening(accountId, amount)
        }

        // outflow negates the main amount; activity puts the line into the category's activity instead of inflow
        fun record(
            operation: Operation,
            accountId: AccountId,
            amountMinor: Long,
            categoryId: CategoryId?,
            outflow: Boolean,
            mainMinor: Long?,
            activity: Boolean = outflow,
        ) {
            // A given main-currency amount is used as is, with no rate. Otherwise the original is
            // converted at the operation date, and a missing rate leaves only a warning, with no
            // line in activity or inflow.
            val target = bucket(operation.date.yearMonth)
            val currencyCode = currency(accountId)
            val original = Money(amountMinor, currencyCode)
            val converted =
                mainMinor?.let { Conversion(Money(it, input.mainCurrency), null) } ?: conversions.convert(original, operation.date)
            if (converted == null) {
                target.warnings += BudgetWarning.MissingRateForOperation(operation.id, operation.date, original.currency)
                return
            }
            val line = BreakdownLine.OperationLine(
                operationId = operation.id,
                date = operation.date,
                kind = operation.details.kind,
                accountId = accountId,
                categoryId = categoryId,
                original = original,
                rate = converted.rate,
                amount = if (outflow) converted.money.unaryMinus() else converted.money,
            )
            if (activity) {
                // Activity without a category is filed under UNCATEGORIZED so it still gets an
                // envelope.
                val category = categoryId ?: CategoryId.UNCATEGORIZED
                target.activity.getOrPut(category) { mutableListOf() } += line
            } else {
                target.inflow += line
            }
        }

        // This loop must run before the operation loop, because it seeds openings with = and would
        // otherwise discard amounts that adjustOpening had already added.
        for (account in input.accounts) {
            if (!account.inBudget) continue
            // Accounts started before the budget start feed the opening balance. Later ones bring
            // a nonzero start balance in as inflow of their start month, and a zero start balance
            // adds no line.
            if (account.startDate < start) {
                openingByAccount[account.id] = account.startBalance.amountMinor
            } else if (!account.startBalance.isZero) {
                val target = bucket(account.startDate.yearMonth)
                val converted = conversions.convert(account.startBalance, account.startDate)
                if (converted == null) {
                    target.warnings += BudgetWarning.MissingRateForBalance(
                        account.id,
                        account.startDate,
                        account.currency,
                    )
                } else {
                    target.inflow += BreakdownLine.AccountStartBalanceLine(
                        accountId = account.id,
                        date = account.startDate,
                        original = account.startBalance,
                        rate = converted.rate,
                        amount = converted.money,
                    )
                }
            }
        }

        // Only categories of kind EXPENSE are handed to the flow rules.
        val budgetRelevantExpenseCategories = input.categories
            .filter { it.kind == CategoryKind.EXPENSE }
            .map { it.id }
            .toSet()
        val flowRules = BudgetFlowRules(input.accounts, mainCurrency, budgetRelevantExpenseCategories)

        for (operation in input.operations) {
            // Operations dated after today are ignored both for opening balances and for months.
            if (operation.date > input.today) continue
            // Expense and given debt reduce the account, while income and other debts increase it.
            // A transfer moves each side by its own amount in its own account's currency.
            when (val details = operation.details) {
                is OperationDetails.Expense -> adjustOpening(operation, details.accountId, -details.amountMinor)
                is OperationDetails.Income -> adjustOpening(operation, details.accountId, details.amountMinor)
                is OperationDetails.Debt -> adjustOpening(
                    operation,
                    details.accountId,
                    if (details.direction == DebtDirection.GIVEN) -details.amountMinor else details.amountMinor,
                )
                is OperationDetails.Transfer -> {
                    adjustOpening(operation, details.fromAccountId, -details.fromAmountMinor)
                    adjustOpening(operation, details.toAccountId, details.toAmountMinor)
                }
            }

            // One operation can yield an outflow, an inflow and a refund, and each one the rules
            // return is recorded on its own. Operations before the start month land in buckets the
            // month loop never visits, though those buckets still reach the ledger.
            flowRules.outflowOf(operation.details)?.let {
                record(
                    operation,
                    it.accountId,
                    it.amountMinor,
                    it.categoryId,
                    outflow = true,
                    mainMinor = it.mainAmountMinor,
                )
            }
            flowRules.inflowOf(operation.details)?.let {
                record(
                    operation,
                    it.accountId,
                    it.amountMinor,
                    it.categoryId,
                    outflow = false,
                    mainMinor = it.mainAmountMinor,
                )
            }
            // A refund is a positive amount placed in the category's activity rather than in free
            // inflow.
            flowRules.refundOf(operation.details)?.let {
                record(
                    operation,
                    it.accountId,
                    it.amountMinor,
                    it.categoryId,
                    outflow = false,
                    mainMinor = it.mainAmountMinor,
                    activity = true,
                )
            }
        }

        val openingLines = buildList {
            for ((accountId, amount) in openingByAccount) {
                // Accounts whose pre-start movements net to zero produce no opening line and need
                // no rate.
                if (amount == 0L) continue
                val money = Money(amount, currency(accountId))
                // The whole opening balance is converted at the start-date rate, not at the dates
                // of the underlying operations.
                val converted = conversions.convert(money, start)
                if (converted == null) {
                    bucket(startMonth).warnings += BudgetWarning.MissingRateForBalance(accountId, start, money.currency)
                } else {
                    add(
                        BreakdownLine.OpeningBalanceLine(
                            accountId = accountId,
                            asOf = start,
                            original = money,
                            rate = converted.rate,
                            amount = converted.money,
                        ),
                    )
                }
            }
        }

        val allocations = HashMap<YearMonth, MutableMap<CategoryId, Long>>()
        for (allocation in input.allocations) {
            // Zero allocations are skipped before conversion, so they never raise a missing-rate
            // warning.
            if (allocation.amount.isZero) continue
            val converted = conversions.convert(allocation.amount, allocation.month.firstDay)
            if (converted == null) {
                bucket(allocation.month).warnings += BudgetWarning.MissingRateForAllocation(
                    allocation.categoryId,
                    allocation.month,
                    allocation.amount.currency,
                )
                continue
            }
            val monthAllocations = allocations.getOrPut(allocation.month) { LinkedHashMap() }
            // Several allocations for the same month and category are summed in main-currency
            // minor units, and addExact throws on overflow.
            monthAllocations[allocation.categoryId] =
                addExact(monthAllocations[allocation.categoryId] ?: 0L, converted.money.amountMinor)
        }

        // The start month is always built, even when through lies before it.
        val lastMonth = maxOf(through, startMonth)
        val activeMonths = HashMap<YearMonth, ActiveMonthData>()
        var previousAvailable: Map<CategoryId, Long> = emptyMap()
        var previousFree = 0L
        var month = startMonth
        while (month <= lastMonth) {
            val current = buckets[month] ?: MonthBucket()
            val monthAllocations = allocations[month].orEmpty()
            val categoryIds = LinkedHashSet<CategoryId>()
            // A category appears if it has a nonzero balance left from last month, an allocation
            // or activity. A category whose balance reached exactly zero with nothing new drops
            // out.
            categoryIds += previousAvailable.filterValues { it != 0L }.keys
            categoryIds += monthAllocations.keys
            categoryIds += current.activity.keys

            val envelopes = LinkedHashMap<CategoryId, EnvelopeData>()
            val available = LinkedHashMap<CategoryId, Long>()
            for (categoryId in categoryIds) {
                // Only a positive balance carries into the envelope, and a negative one is charged
                // to free as an overspending line. For example, a category ending at -50 starts
                // the next month with no carryover, and free gets a -50 line.
                val carry = maxOf(previousAvailable[categoryId] ?: 0L, 0L)
                val carryover = if (carry != 0L) {
                    listOf(BreakdownLine.CarryoverLine(categoryId, month.minusMonth(), Money(carry, mainCurrency)))
                } else {
                    emptyList()
                }
                val allocated = monthAllocations[categoryId] ?: 0L
                val allocationLines = if (allocated != 0L) {
                    listOf(BreakdownLine.AllocationLine(categoryId, month, Money(allocated, mainCurrency)))
                } else {
                    emptyList()
                }
                val envelope = EnvelopeData(carryover, allocationLines, current.activity[categoryId].orEmpty())
                envelopes[categoryId] = envelope
                available[categoryId] = envelope.available(mainCurrency)
            }

            val freeLines = mutableListOf<BreakdownLine>().apply {
                // The start month's free figure begins from the opening balances, and each later
                // month begins from the previous month's free total.
                if (month == startMonth) {
                    addAll(openingLines)
                } else if (previousFree != 0L) {
                    add(BreakdownLine.PreviousFreeLine(month.minusMonth(), Money(previousFree, mainCurrency)))
                }
                addAll(current.inflow)
                // previousAvailable is empty in the start month, so overspending lines only appear
                // from the second month on.
                for ((categoryId, available) in previousAvailable) {
                    if (available < 0L) {
                        add(
                            BreakdownLine.OverspendingLine(
                                categoryId,
                                month.minusMonth(),
                                Money(available, mainCurrency),
                            ),
                        )
                    }
                }
                // Allocations move money from free into envelopes, so they are subtracted here.
                for ((categoryId, amount) in monthAllocations) {
                    add(BreakdownLine.AllocationLine(categoryId, month, Money(amount, mainCurrency).unaryMinus()))
                }
            }
            // The carried free total is taken before future allocations are subtracted, because
            // each one is subtracted again in its own month. For example, take January free of 100
            // with 30 allocated to March. January shows 70 but carries 100, February shows 100
            // minus 30 pending, and March subtracts its own 30 and carries 70.
            previousFree = Figure.of(mainCurrency, freeLines).total.amountMinor
            // Every later month with allocations is listed in ascending order, including months
            // past lastMonth.
            allocations.keys.filter { it > month }.sorted().forEach { futureMonth ->
                val amount = allocations.getValue(futureMonth).values.fold(0L, ::addExact)
                if (amount != 0L) {
                    freeLines += BreakdownLine.FutureAllocationsLine(futureMonth, Money(amount, mainCurrency).unaryMinus())
                }
            }
            val free = Figure.of(mainCurrency, freeLines)
            activeMonths[month] = ActiveMonthData(free, envelopes)
            // This month's envelope balances become the carry source for the next month.
            previousAvailable = available
            month = month.plusMonth()
        }

        // Buckets and allocations go to the ledger as collected, including months outside the
        // built range.
        return BudgetLedger(input, lastMonth, activeMonths, buckets, allocations, conversions)
    }

}
