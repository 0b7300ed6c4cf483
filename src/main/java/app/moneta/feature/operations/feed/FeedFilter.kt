package app.moneta.feature.operations.feed

import app.moneta.core.model.account.AccountId
import app.moneta.core.model.category.Category
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.operation.Operation
import app.moneta.core.model.operation.OperationFilter
import app.moneta.core.model.recurring.PlannedOccurrence
import app.moneta.core.model.tag.TagId
import kotlinx.datetime.LocalDate
import kotlinx.datetime.YearMonth
import app.moneta.core.model.operation.OperationDetails

/**
 * The feed's quick filter. A null field means no restriction on it.
 */
data class FeedFilter(
    val month: YearMonth? = null,
    val accountId: AccountId? = null,
    val categoryId: CategoryId? = null,
    val tagId: TagId? = null,
) {
    /** The repository filter for actual operations. */
    fun toOperationFilter() = OperationFilter(
        accountId = accountId,
        tagId = tagId,
        from = month?.firstDay,
        to = month?.lastDay,
    )

    /**
     * The set of categories accepted by the filter — the chosen one and its
     * direct children. Null means the category isn't filtered at all.
     */
    fun categoryIds(categories: List<Category>): Set<CategoryId>? {
        // No chosen category gives null, meaning every category passes.
        val id = categoryId ?: return null
        val own = setOf(id)
        // Only one level down: choosing A with children B and C gives {A, B, C}, but not B's own
        // children.
        return own + categories.filter { it.parentId == id }.map { it.id }
    }

    /** Whether an actual [operation] passes the filter. */
    fun accepts(operation: Operation, categoryIds: Set<CategoryId>?): Boolean {
        // Only the category is checked here; account, tag and month go through toOperationFilter.
        if (categoryIds != null && operation.categoryId() !in categoryIds) return false
        return true
    }

    /**
     * Whether a planned [occurrence] passes the filter. A month filter before
     * [today]'s month matches nothing.
     */
    fun accepts(occurrence: PlannedOccurrence, categoryIds: Set<CategoryId>?, today: LocalDate): Boolean {
        val details = occurrence.rule.details
        // Plans carry no tags, so a set tag filter matches no planned occurrence.
        if (tagId != null) return false
        month?.let {
            // A month before today's month hides all plans.
            if (it < YearMonth(today.year, today.month)) return false
            // Both ends inclusive: every day of the month counts.
            if (occurrence.date !in it.firstDay..it.lastDay) return false
        }
        // Passes if the chosen account is any of the rule's accounts.
        if (accountId != null && accountId !in details.accountIds()) return false
        if (categoryIds != null && details.categoryId() !in categoryIds) return false
        return true
    }
}

/** Category id of this feed row, across every operation kind. */
fun Operation.categoryId(): CategoryId? = details.categoryId()

fun OperationDetails.categoryId(): CategoryId? = when (this) {
    is OperationDetails.Expense -> categoryId
    is OperationDetails.Income -> categoryId
    is OperationDetails.Transfer -> categoryId
    is OperationDetails.Debt -> categoryId
}

/** All accounts a feed row touches — both sides of a transfer, the single account otherwise. */
fun OperationDetails.accountIds(): List<AccountId> = when (this) {
    is OperationDetails.Expense -> listOf(accountId)
    is OperationDetails.Income -> listOf(accountId)
    is OperationDetails.Transfer -> listOf(fromAccountId, toAccountId)
    is OperationDetails.Debt -> listOf(accountId)
}

/**
 * The first [limit] operations, extended to include the rest of the last included day.
 * Operations are expected to be ordered by date descending, so the cut-off is the date of
 * the entry at position [limit].
 */
fun firstDays(operations: List<Operation>, limit: Int): List<Operation> {
    if (operations.size <= limit) return operations
    // Index limit - 1 is the last row inside the limit. Example: limit 3 with dates 5, 5, 4, 4, 3
    // gives a cut-off of 4 and returns four rows.
    val cutOff = operations[limit - 1].date
    // Relies on descending order: it stops at the first row older than the cut-off, so same-day
    // rows past the limit are kept.
    return operations.takeWhile { it.date >= cutOff }
}
