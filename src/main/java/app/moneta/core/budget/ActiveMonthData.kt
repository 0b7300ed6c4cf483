/*
 * Holds one built month's free figure and its envelope per category.
 */
package app.moneta.core.budget

import app.moneta.core.model.category.CategoryId

internal class ActiveMonthData(
    val free: Figure,
    val envelopes: Map<CategoryId, EnvelopeData>,
)
