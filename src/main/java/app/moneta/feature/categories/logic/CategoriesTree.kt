package app.moneta.feature.categories.logic

import app.moneta.core.designsystem.format.ruPlural
import app.moneta.core.designsystem.mapping.categoryVisualOf
import app.moneta.core.model.category.Category
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.category.CategoryKind
import app.moneta.core.model.operation.Operation

/**
 * Чистое дерево категорий для таба Категории: корни с детьми (по parentId),
 * сортировка по имени, вид/цвет/иконка через [categoryVisualOf], отдельный блок архива.
 */
object CategoriesTree {

    /**
     * Строит дерево текущего сегмента. Из [categories] берутся несистемные категории вида
     * сегмента; узел, чей родитель не среди активных, становится корнем. [operations] нужны
     * для счёта операций. Для [CategorySegment.Tags] результат пуст. Сортировка по имени в lowercase.
     */
    fun build(
        categories: List<Category>,
        operations: List<Operation>,
        segment: CategorySegment,
    ): CategoriesTreeResult {
        if (segment == CategorySegment.Tags) {
            // Для тегов дерево не строится.
            return CategoriesTreeResult(groups = emptyList(), archived = emptyList())
        }
        // BOTH categories appear in both segments, and every segment other than Expenses and Tags
        // gets income kinds.
        val wantKinds = if (segment == CategorySegment.Expenses) {
            setOf(CategoryKind.EXPENSE, CategoryKind.BOTH)
        } else {
            setOf(CategoryKind.INCOME, CategoryKind.BOTH)
        }
        // Все категории по id, для определения вида.
        val byId = categories.associateBy { it.id }
        // Operations whose details yield no category id are not counted. Counts are keyed by
        // CategoryId so they match the Category.id lookups below.
        val opCountByCat = operations
            .mapNotNull { op -> op.details.categoryId() }
            .groupingBy { it }
            .eachCount()
        // Фильтр сегмента и отделение архива.
        val visible = categories.filter { !it.isSystem && it.kind in wantKinds }
        val active = visible.filter { !it.archived }
        // The set is typed nullable so a nullable parentId can be tested directly. A category
        // whose parent is absent, archived, system or of another kind therefore becomes a root.
        val activeIds: Set<CategoryId?> = active.mapTo(mutableSetOf<CategoryId?>()) { it.id }

        fun parentKey(c: Category): CategoryId? = c.parentId
        val childrenByParent = active
            .filter { parentKey(it) in activeIds }
            .groupBy { parentKey(it) }
        val roots = active
            .filter { parentKey(it) !in activeIds }
            .sortedBy { it.name.lowercase() }

        val groups = roots.map { root ->
            val kids = childrenByParent[root.id].orEmpty()
                .sortedBy { it.name.lowercase() }
                .map { child ->
                    CategoryChild(
                        category = child,
                        operationCount = opCountByCat[child.id] ?: 0,
                        visual = categoryVisualOf(child, byId),
                    )
                }
            // The total is the root's own count plus its active children, e.g. 3 + (2 + 5) = 10.
            // Operations in archived children are left out.
            val total = (opCountByCat[root.id] ?: 0) + kids.sumOf { it.operationCount }
            CategoryGroup(
                parent = root,
                children = kids,
                operationCount = total,
                subtitle = subtitle(kids.size, total),
                visual = categoryVisualOf(root, byId),
            )
        }

        // Archived categories are taken from visible, so system and other-kind ones stay excluded.
        // They are listed flat whatever their parent.
        val archived = visible.filter { it.archived }
            .sortedBy { it.name.lowercase() }
            .map { c ->
                CategoryChild(
                    category = c,
                    operationCount = opCountByCat[c.id] ?: 0,
                    visual = categoryVisualOf(c, byId),
                )
            }

        return CategoriesTreeResult(groups = groups, archived = archived)
    }

    /** «N подкатегория/подкатегории/подкатегорий · M операций», без детей — только операции. */
    private fun subtitle(childCount: Int, totalOps: Int): String {
        // Without children the subcategory part is dropped entirely rather than shown as zero.
        return if (childCount == 0) {
            operationsText(totalOps)
        } else {
            "$childCount ${
                ruPlural(childCount, "подкатегория", "подкатегории", "подкатегорий")
            } · ${operationsText(totalOps)}"
        }
    }

    /** «N операция/операции/операций» через ruPlural. */
    fun operationsText(count: Int): String {
        return "$count ${ruPlural(count, "операция", "операции", "операций")}"
    }
}
