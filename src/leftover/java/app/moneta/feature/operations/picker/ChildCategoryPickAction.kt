/*
 * A no-argument callback bound to one child category that passes that child's id to onPick when
 * invoked.
 */
package app.moneta.feature.operations.picker

import app.moneta.core.model.category.Category
import app.moneta.core.model.category.CategoryId

private class ChildCategoryPickAction(
    private val onPick: (CategoryId) -> Unit,
    private val child: Category,
) : () -> Unit {
    override fun invoke() {
        onPick(child.id)
    }
}
