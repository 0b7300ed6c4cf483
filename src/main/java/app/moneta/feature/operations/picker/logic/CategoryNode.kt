package app.moneta.feature.operations.picker.logic

import app.moneta.core.designsystem.mapping.CategoryVisual
import app.moneta.core.model.category.Category
import app.moneta.core.model.category.CategoryId

/** Один узел дерева: родитель + его видимые после фильтра подкатегории. */
public data class CategoryNode(
    val parent: Category,
    /** Видимые подкатегории (пересечение с полным набором по фильтру типа). */
    val children: List<Category>,
    /** «Название, Название» либо «без подкатегорий». */
    val subtitle: String,
    /** Раскрыт, если по непустому запросу совпала хотя бы одна подкатегория. */
    val expanded: Boolean,
    val visuals: Map<CategoryId, CategoryVisual>,
)
