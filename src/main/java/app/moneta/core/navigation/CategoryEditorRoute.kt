package app.moneta.core.navigation

import kotlinx.serialization.Serializable

/**
 * Экран создания или редактирования категории.
 * @property categoryId идентификатор существующей категории или null для новой.
 */
@Serializable
data class CategoryEditorRoute(
    val categoryId: String? = null,
) : Route
