package app.moneta.core.budget

import app.moneta.core.model.category.CategoryKind
import app.moneta.core.model.money.Money
import app.moneta.core.model.money.sum
import app.moneta.core.model.recurring.PlannedOccurrence
import kotlinx.datetime.LocalDate
import kotlinx.datetime.YearMonth

/**
 * Plans a month's income: the operations dated after today up to the month's end, plus the given recurring occurrences
 * up to the month's end.
 */
object ExpectedIncomeCalculator {

    /**
     * @param input the data the planning reads.
     * @param month the month being planned.
     * @param recurring its recurring occurrences.
     */
    fun calculate(input: BudgetInput, month: YearMonth, recurring: List<PlannedOccurrence> = emptyList()): ExpectedIncome {
        val monthEnd = month.lastDay
        val converter = Converter(input.mainCurrency, input.rates)
        val accountById = input.accounts.associateBy { it.id }
        val expenseIds = input.categories.filter { it.kind == CategoryKind.EXPENSE }.map { it.id }.toSet()
        val rules = BudgetFlowRules(input.accounts, input.mainCurrency, expenseIds)
        val items = buildList {
            // A month ending today or earlier has no operations still to come.
            val openOperations = if (monthEnd <= input.today) emptyList() else input.operations.sortedBy { it.date }
            for (operation in openOperations) {
                // Only operations after today and within the month are still expected.
                if (operation.date <= input.today || operation.date > monthEnd) continue
                val flow = rules.inflowOf(operation.details) ?: continue
                // Every flow's account must be among the input accounts, or getValue throws.
                val amount = Money(flow.amountMinor, accountById.getValue(flow.accountId).currency)
                // An inflow whose amount cannot be converted is left out of the plan entirely.
                val converted = convert(input, converter, flow, amount, operation.date) ?: continue
                add(ExpectedInflow(
                    source = InflowSource.FromOperation(operation),
                    line = BreakdownLine.OperationLine(
                        operation.id, operation.date, operation.details.kind,
                        flow.accountId, flow.categoryId, amount, converted.rate, converted.money,
                    ),
                ))
            }
            // Recurring occurrences up to the month's end; those dated before today are marked due.
            for (occurrence in recurring) {
                // There is no lower bound here, so past occurrences stay in the plan and are
                // flagged due below.
                if (occurrence.date > monthEnd) continue
                val flow = rules.inflowOf(occurrence.rule.details) ?: continue
                val amount = Money(flow.amountMinor, accountById.getValue(flow.accountId).currency)
                val converted = convert(input, converter, flow, amount, occurrence.date) ?: continue
                add(ExpectedInflow(
                    source = InflowSource.FromRecurring(occurrence.rule, occurrence.date),
                    line = BreakdownLine.ExpectedRecurringLine(occurrence.rule.id, occurrence.date, amount, converted.rate, converted.money),
                    due = occurrence.date < input.today,
                ))
            }
        }
        // With nothing planned, the result is NONE and its total is null rather than zero.
        if (items.isEmpty()) return ExpectedIncome.NONE
        return ExpectedIncome(
            items = items.sortedWith(compareBy<ExpectedInflow> { it.date }.thenByDescending { it.line.amount.amountMinor }),
            total = items.map { it.line.amount }.sum(input.mainCurrency),
        )
    }

    private fun convert(
        input: BudgetInput,
        converter: Converter,
        flow: BudgetFlow,
        amount: Money,
        date: LocalDate,
    ): Conversion? = if (flow.mainAmountMinor != null) {
        // A main-currency amount already on the flow wins over conversion; no rate is recorded for
        // it.
        Conversion(Money(flow.mainAmountMinor, input.mainCurrency), null)
    } else {
        converter.convert(amount, date)
    }
}
