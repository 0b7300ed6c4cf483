/*
 * Immutable snapshot the category picker renders: the loading flag, search text, main and refund
 * trees, and the set of expanded ids.
 */
package app.moneta.feature.operations.picker

import app.moneta.core.model.category.CategoryId
import app.moneta.feature.operations.picker.logic.CategoryNode

internal data class CategoryAllState(
    val isLoading: Boolean = true,
    val query: String = "",
    val nodes: List<CategoryNode> = emptyList(),
    val refundNodes: List<CategoryNode> = emptyList(),
    val expanded: Set<CategoryId> = emptySet(),
)
