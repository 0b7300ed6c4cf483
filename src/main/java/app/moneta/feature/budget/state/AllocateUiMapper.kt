package app.moneta.feature.budget.state

import app.moneta.core.budget.BudgetMonth
import app.moneta.core.budget.BudgetSnapshot
import app.moneta.core.designsystem.format.roundToWholeUnits
import app.moneta.core.model.category.Category
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.Money
import app.moneta.core.model.money.sum
import kotlinx.datetime.minusMonth

/**
 * Maps the monthly budget and the recorded spending of the month before it into the Allocate sheet's
 * state. "Left to allocate" is the free money net of amounts still being typed, so it moves row by row
 * the moment something is entered.
 */
internal object AllocateUiMapper {

    fun allocate(
        current: BudgetSnapshot,
        previous: BudgetSnapshot,
        categories: List<Category>,
        drafts: Map<CategoryId, Money>,
        pinned: Set<CategoryId> = emptySet(),
        typed: Map<CategoryId, Set<Money>> = emptyMap(),
    ): AllocateUiState {
        // Only a ready snapshot whose month is active can be allocated from; a month before the
        // budget starts, or a snapshot not yet ready, yields Unavailable.
        val month = (current as? BudgetSnapshot.Ready)?.month as? BudgetMonth.Active
            ?: return AllocateUiState.Unavailable
        val budget = BudgetUiMapper.budget(current, categories, emptyList())
        if (budget !is BudgetUiState.Ready) return AllocateUiState.Unavailable

        val mainCurrency = month.mainCurrency
        val lastMonth = lastMonthSpending(previous, mainCurrency)
        var allocated = Money.zero(mainCurrency)
        // A parent with subcategories gets its own row while it is pinned or has a draft,
        // unless it already appears among the group's own envelopes.
        val visible = pinned + drafts.keys
        val items = budget.groups.flatMap { group ->
            val parentRow = budget.envelopes.firstOrNull { it.categoryId == group.categoryId }
                .takeIf { group.hasSubcategories && it != null && it.categoryId in visible && group.envelopes.none { child -> child.categoryId == it.categoryId } }
            val rows = listOfNotNull(parentRow).plus(group.envelopes).map { envelope ->
                val typedTotal = drafts[envelope.categoryId]?.takeIf { it != envelope.allocated.total }
                // Only the change from the saved total is accumulated: saved 100 with a draft of
                // 150 adds 50, lowering the free amount by 50.
                if (typedTotal != null) allocated += typedTotal - envelope.allocated.total
                AllocateRow(
                    categoryId = envelope.categoryId,
                    name = envelope.name,
                    visual = envelope.visual,
                    allocated = typedTotal ?: envelope.allocated.total,
                    available = envelope.available?.total ?: Money.zero(mainCurrency),
                    lastMonthSpent = lastMonth[envelope.categoryId],
                    pending = typedTotal != null,
                    typed = (typed[envelope.categoryId] ?: emptySet()).contains(typedTotal ?: envelope.allocated.total),
                )
            }
            // A header appears only for groups with subcategories, ahead of the parent row and its
            // envelopes.
            val header = if (group.hasSubcategories) listOf(
                AllocateGroupHeader(group.categoryId, group.name),
            ) else emptyList()
            header.plus(rows)
        }
        // Free can drop below zero when drafts raise totals past the money left.
        return AllocateUiState.Ready(
            month = month.month,
            previousMonth = month.month.minusMonth(),
            mainCurrency = mainCurrency,
            free = month.free.total - allocated,
            items = items,
        )
    }

    /** What was spent per category in the previous month, rounded to whole units; categories without spending are left out. */
    fun lastMonthSpending(previous: BudgetSnapshot, currency: CurrencyCode): Map<CategoryId, Money> {
        // Any snapshot that is not ready gives no previous figures, so every row's previous month
        // is null.
        val month = (previous as? BudgetSnapshot.Ready)?.month ?: return emptyMap()
        val spending = when (month) {
            is BudgetMonth.BeforeStart -> month.envelopes.map { it.categoryId to it.activity }
            is BudgetMonth.Active -> month.envelopes.map { it.categoryId to it.activity }
        }
        return buildMap {
            spending.forEach { (categoryId, figure) ->
                val expense = -figure.lines.map { it.amount }.filter { it.amountMinor < 0 }.sum(currency)
                val rounded = Money(roundToWholeUnits(expense.amountMinor, currency), currency)
                // Amounts that round to zero are omitted, so their rows show no previous figure.
                if (!rounded.isZero) put(categoryId, rounded)
            }
        }
    }

}
