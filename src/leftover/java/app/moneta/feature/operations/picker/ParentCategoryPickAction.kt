/*
 * A no-argument click callback bound to one node that sends the node's parent id to onPick when
 * invoked.
 */
package app.moneta.feature.operations.picker

import app.moneta.core.model.category.CategoryId
import app.moneta.feature.operations.picker.logic.CategoryNode

private class ParentCategoryPickAction(
    private val onPick: (CategoryId) -> Unit,
    private val node: CategoryNode,
) : () -> Unit {
    override fun invoke() {
        // Тап по родителю выбирает его самого.
        onPick(node.parent.id)
    }
}
