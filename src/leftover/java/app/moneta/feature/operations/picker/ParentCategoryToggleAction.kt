/*
 * A no-argument click callback bound to one node that sends the node's parent id to onToggle when
 * invoked.
 */
package app.moneta.feature.operations.picker

import app.moneta.core.model.category.CategoryId
import app.moneta.feature.operations.picker.logic.CategoryNode

private class ParentCategoryToggleAction(
    private val onToggle: (CategoryId) -> Unit,
    private val node: CategoryNode,
) : () -> Unit {
    override fun invoke() {
        // Сворачивает/раскрывает родителя и ничего не выбирает.
        onToggle(node.parent.id)
    }
}
