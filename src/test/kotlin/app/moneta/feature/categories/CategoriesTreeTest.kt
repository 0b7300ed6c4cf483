/*
 * Unit test of CategoriesTree.build that needs no Android. The helpers make Category and Operation
 * values with random ids and the shared meta. Every operation is the same expense of 100 on one
 * day, so only its category affects the counts.
 */
package app.moneta.feature.categories

import app.moneta.core.model.account.AccountId
import app.moneta.core.model.category.*
import app.moneta.core.model.operation.*
import app.moneta.feature.accounts.meta
import app.moneta.feature.categories.logic.CategoriesTree
import app.moneta.feature.categories.logic.CategorySegment
import kotlin.uuid.Uuid
import kotlinx.datetime.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test

class CategoriesTreeTest {
    private fun category(name: String, kind: CategoryKind = CategoryKind.EXPENSE, parent: Category? = null, archived: Boolean = false) =
        Category(CategoryId(Uuid.random()), parent?.id, name, kind, archived, false, null, null, null, meta)

    /**
     * count identical expense operations in category, each with fresh ids.
     */
    private fun operations(category: Category, count: Int) = List(count) {
        Operation(OperationId(Uuid.random()), LocalDate(2024, 1, 1),
            OperationDetails.Expense(AccountId(Uuid.random()), 100, category.id, null), null, emptySet(), null, null, null, meta)
    }

    /** Segments by kind, roots with counts that include active children only, orphans and the archive. */
    @Test fun buildsSegmentTreeWithCounts() {
        val food = category("Еда")
        val cafe = category("Кафе", parent = food)
        val stale = category("Столовая", parent = food, archived = true)
        val closed = category("Архивный", archived = true)
        val hobby = category("Хобби", parent = closed)
        val gifts = category("Подарки", CategoryKind.BOTH)
        val salary = category("Зарплата", CategoryKind.INCOME)
        val all = listOf(food, cafe, stale, closed, hobby, gifts, salary)
        // Food has 1 operation, Кафе has 2 and the archived Столовая has 5.
        val ops = operations(food, 1) + operations(cafe, 2) + operations(stale, 5)

        val expenses = CategoriesTree.build(all, ops, CategorySegment.Expenses)
        // Хобби is listed as a root because its parent is archived, and Подарки (BOTH) appears
        // here too. The expected order is not the order of all.
        assertEquals(listOf("Еда", "Подарки", "Хобби"), expenses.groups.map { it.parent.name })
        val foodGroup = expenses.groups.first()
        // 3 is food's own 1 plus Кафе's 2. The 5 on archived Столовая are left out.
        assertEquals(3, foodGroup.operationCount)
        assertEquals("1 подкатегория · 3 операции", foodGroup.subtitle)
        assertEquals(listOf("Кафе" to 2), foodGroup.children.map { it.category.name to it.operationCount })
        // Archived categories are listed apart, both the root and the child.
        assertEquals(listOf("Архивный", "Столовая"), expenses.archived.map { it.category.name })

        // The BOTH category Подарки appears in incomes as well as expenses.
        assertEquals(listOf("Зарплата", "Подарки"), CategoriesTree.build(all, ops, CategorySegment.Incomes).groups.map { it.parent.name })
        assertEquals(emptyList<Any>(), CategoriesTree.build(all, ops, CategorySegment.Tags).groups)
    }
}
