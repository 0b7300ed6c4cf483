/*
 * Builds the feed filter menus from raw accounts, categories and tags, and from the earliest
 * operation date. The single build function turns each input into FilterItem lists: months in
 * descending order, categories as roots each followed by their indented children, and filtered
 * accounts and tags.
 */
package app.moneta.feature.operations.feed

import app.moneta.core.designsystem.format.RuDates
import app.moneta.core.model.account.Account
import app.moneta.core.model.account.AccountId
import app.moneta.core.model.category.Category
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.tag.Tag
import app.moneta.core.model.tag.TagId
import kotlinx.datetime.LocalDate
import kotlinx.datetime.YearMonth
import kotlinx.datetime.minusMonth

/** Меню фильтра ленты. */
data class FeedMenus(
    val months: List<FilterItem<YearMonth>>,
    val accounts: List<FilterItem<AccountId>>,
    val categories: List<FilterItem<CategoryId>>,
    val tags: List<FilterItem<TagId>>,
) {
    companion object {

        fun build(
            earliestOperation: LocalDate?,
            today: LocalDate,
            accounts: List<Account>,
            accountIdsWithOperations: Set<AccountId>,
            categories: List<Category>,
            tags: List<Tag>,
        ): FeedMenus {
            val currentMonth = YearMonth(today.year, today.month)
            // A null date, or a month not before the current one, falls back to currentMonth, so
            // the month list always has at least one item.
            val earliest = earliestOperation
                ?.let { YearMonth(it.year, it.month) }
                ?.takeIf { it < currentMonth }
                ?: currentMonth
            // The sequence stops once it reaches earliest, for example March, February and January
            // when today is 2024-03 and the earliest operation is in 2024-01.
            val months = generateSequence(currentMonth) { if (it > earliest) it.minusMonth() else null }
                .map { FilterItem(it, RuDates.monthName(it, today.year)) }
                .toList()

            // System and archived categories are removed before roots are chosen, so a visible
            // child of a hidden root is never listed.
            val visibleCategories = categories.filter { !it.isSystem && !it.archived }
            val categoryFilters = visibleCategories
                .filter { it.parentId == null }
                .sortedBy { it.name.lowercase() }
                .flatMap { root ->
                    buildList {
                        add(FilterItem(root.id, root.name))
                        visibleCategories
                            .filter { it.parentId == root.id }
                            .sortedBy { it.name.lowercase() }
                            .forEach { child -> add(FilterItem(child.id, child.name, indented = true)) }
                    }
                }

            // Archived accounts stay only if they have operations, and accounts keep their input
            // order, while categories and tags are sorted case-insensitively.
            return FeedMenus(
                months = months,
                accounts = accounts
                    .filter { !it.archived || it.id in accountIdsWithOperations }
                    .map { FilterItem(it.id, it.name) },
                categories = categoryFilters,
                tags = tags.filterNot { it.archived }.sortedBy { it.name.lowercase() }
                    .map { FilterItem(it.id, it.name) },
            )
        }
    }
}
