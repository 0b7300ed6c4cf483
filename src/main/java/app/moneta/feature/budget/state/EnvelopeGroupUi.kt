package app.moneta.feature.budget.state

import app.moneta.core.model.category.CategoryId

/**
 * One parent category in the expanded list, with its child envelopes.
 */
data class EnvelopeGroupUi(
    val categoryId: CategoryId,
    val name: String,
    val envelopes: List<EnvelopeUi>,
    /**
     * Whether the category has subcategories.
     */
    val hasSubcategories: Boolean,
)
