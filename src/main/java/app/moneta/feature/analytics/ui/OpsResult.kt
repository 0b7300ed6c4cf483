/*
 * Result of the Operations report: a flow selection and category ids.
 */
package app.moneta.feature.analytics.ui

import app.moneta.core.analytics.FlowSelection
import app.moneta.core.model.category.CategoryId

class OpsResult(
    val selection: FlowSelection,
    val categories: List<CategoryId>,
)
