package app.moneta.core.designsystem.component

import app.moneta.core.designsystem.theme.CategoryColor

/**
 * Модель строки пикера категорий с уже готовой иконкой и цветом.
 */
public data class CategoryPickerItem(
    public val key: String,
    public val name: String,
    public val icon: String,
    public val color: CategoryColor,
)
