package app.moneta.feature.categories.logic

/**
 * Результат [CategoriesTree.build].
 */
data class CategoriesTreeResult(
    /** Активные корневые категории по имени, каждая со своими детьми (по имени) и общим счётом. */
    val groups: List<CategoryGroup>,
    /** Архивные категории сегмента плоским списком по имени. */
    val archived: List<CategoryChild>,
)
