package app.moneta.feature.operations.picker.logic

import app.moneta.core.designsystem.mapping.categoryVisualOf
import app.moneta.core.model.category.Category
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.category.CategoryKind

/**
 * Построение **плоского дерева** категорий: верхнего уровня — родители, под каждым
 * развёрнуты подкатегории. Фильтрует системные/архив.
 *
 * **Инвариант (правило пикера):** когда `query` непуст, узел попадает в результат **только** если
 * по строке сам совпал **родитель** (тогда все его подкатегории) или совпала только **дочерняя**
 * (тогда только найденные).
 */
internal object CategoryTree {

    const val NO_CHILDREN = "без подкатегорий"

    fun build(
        categories: List<Category>,
        allowedKinds: Set<CategoryKind>,
        query: String,
    ): List<CategoryNode> {
        // Built from the unfiltered list so visuals can still look up categories excluded from the
        // tree.
        val byId = categories.associateBy { it.id }
        val eligible = categories.filter { !it.isSystem && !it.archived && it.kind in allowedKinds }
        val ids = eligible.map { it.id }.toSet()
        // Дочерние по родителю — только когда родитель в наборе (иначе категория становится корнем).
        val childrenByParent = eligible
            .filter { it.parentId in ids }
            .groupBy { it.parentId }
        val q = query.trim()

        // A root is any eligible category whose parent is absent or filtered out, so orphaned
        // children surface as roots.
        return eligible
            .filter { c -> c.parentId in ids == false }
            .sortedBy { it.name.lowercase() }
            .mapNotNull { parent ->
                val allChildren = (childrenByParent[parent.id] ?: emptyList()).sortedBy { it.name.lowercase() }
                val children = if (q.isEmpty()) emptyList() else allChildren.filter { it.name.contains(q, ignoreCase = true) }
                // A parent match keeps all children but expands only if some child also matched.
                val parentMatch = q.isNotEmpty() && parent.name.contains(q, ignoreCase = true)
                // The subtitle always lists every child: with query "cof", a parent with Coffee
                // and Bakery shows only Coffee yet reads "Bakery, Coffee".
                when {
                    // Пустой поиск — все подкатегории, узел не раскрыт.
                    q.isEmpty() -> CategoryNode(parent, allChildren, subtitleOf(allChildren), expanded = false, visuals = visualsOf(parent, allChildren, byId))
                    // Совпал родитель → показываем все его подкатегории (иерархия контекста).
                    parentMatch -> CategoryNode(parent, allChildren, subtitleOf(allChildren), expanded = children.isNotEmpty(), visuals = visualsOf(parent, allChildren, byId))
                    // Совпала только подкатегория → родитель-контекст, но ТОЛЬКО найденные дочки.
                    children.isNotEmpty() -> CategoryNode(parent, children, subtitleOf(allChildren), expanded = true, visuals = visualsOf(parent, children, byId))
                    // Ни родитель, ни ребёнок не совпали → узел отфильтрован.
                    else -> null
                }
            }
    }

    private fun visualsOf(parent: Category, children: List<Category>, byId: Map<CategoryId, Category>) =
        (listOf(parent) + children).associate { it.id to categoryVisualOf(it, byId) }

    private fun subtitleOf(children: List<Category>): String =
        if (children.isEmpty()) NO_CHILDREN else children.joinToString(", ") { it.name }
}
