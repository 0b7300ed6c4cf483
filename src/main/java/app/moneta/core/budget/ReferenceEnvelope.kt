/*
 * Holds a category's allocated and activity figures as one value.
 */
package app.moneta.core.budget

import app.moneta.core.model.category.CategoryId

data class ReferenceEnvelope(
    val categoryId: CategoryId,
    val allocated: Figure,
    val activity: Figure,
)
