package app.moneta.feature.budget.state

import app.moneta.core.budget.Figure
import app.moneta.core.designsystem.mapping.CategoryVisual
import app.moneta.core.model.category.CategoryId

/**
 * A category's envelope row as the budget list shows it.
 *
 * Every money figure is a [Figure].
 */
data class EnvelopeUi(
    val categoryId: CategoryId,
    val name: String,
    val parentId: CategoryId?,
    val archived: Boolean,
    /**
     * Whether this row is the uncategorized catch-all.
     */
    val isUncategorized: Boolean,
    val carryover: Figure?,
    val allocated: Figure,
    val activity: Figure,
    val available: Figure?,
    val expected: Figure?,
    val isOverspent: Boolean,
    val expectedExceedsAvailable: Boolean,
    val visual: CategoryVisual,
)
