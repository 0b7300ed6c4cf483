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
