package app.moneta.core.designsystem.mapping

import app.moneta.core.designsystem.theme.CategoryColor

/** Визуальное представление категории/подкатегории: иконка и цвет. */
data class CategoryVisual(val icon: String, val color: CategoryColor)
