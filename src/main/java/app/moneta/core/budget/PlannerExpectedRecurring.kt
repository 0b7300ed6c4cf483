package app.moneta.core.budget

import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.money.Money
import app.moneta.core.model.recurring.RecurringPlanner
import app.moneta.core.model.repository.AccountRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.datetime.YearMonth
import kotlinx.datetime.yearMonth

/**
 * Expected recurring occurrences from the [RecurringPlanner], each quoted in the currency of the
 * account its outflow comes from. Months before the current one expect nothing; an occurrence
 * with no outflow or whose account is unknown is dropped.
 */
public class PlannerExpectedRecurring(
    private val planner: RecurringPlanner,
    private val accounts: AccountRepository,
) : ExpectedRecurringSource {

    /**
     * Recomputed whenever the planner view or the account list changes.
     */
    override fun observeExpected(month: YearMonth): Flow<List<ExpectedRecurring>> = planner
        .observe(through = { month.lastDay })
        .combine(accounts.observeAccounts(includeArchived = true)) { view, accounts ->
            if (month < view.today.yearMonth) return@combine emptyList()

            val flowRules = BudgetFlowRules(accounts, null, emptySet())
            // Archived accounts are included so rules drawing on them still resolve a currency.
            val currencyOf = accounts.associate { it.id to it.currency }

            view.expected.mapNotNull { occurrence ->
                // In the current month every expected occurrence counts; in a later month only
                // those dated from its first day on.
                val current = month == view.today.yearMonth
                // The planner view is bounded only by the month's last day, so it also holds
                // earlier occurrences.
                if (!current && occurrence.date < month.firstDay) return@mapNotNull null
                val flow = flowRules.outflowOf(occurrence.rule.details) ?: return@mapNotNull null
                val currency = currencyOf[flow.accountId] ?: return@mapNotNull null

                // An outflow without a category counts toward the uncategorized row.
                ExpectedRecurring(
                    occurrence.rule.id,
                    flow.categoryId ?: CategoryId.UNCATEGORIZED,
                    occurrence.date,
                    Money(flow.amountMinor, currency),
                )
            }
        }
}
