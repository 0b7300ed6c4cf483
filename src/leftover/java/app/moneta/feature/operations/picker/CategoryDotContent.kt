/*
 * Draws a CategoryDot for a node, using the visuals stored under its parent's id rather than its
 * own.
 */
package app.moneta.feature.operations.picker

import androidx.compose.runtime.Composable
import app.moneta.feature.operations.picker.logic.CategoryNode

private class CategoryDotContent(private val node: CategoryNode) {
    @Composable
    operator fun invoke() {
        CategoryDot(node.visuals.getValue(node.parent.id))
    }
}
