/*
 * A pair of a comparison base and an optional tag id, compared by value.
 */
package app.moneta.feature.analytics.ui

import app.moneta.core.analytics.report.ComparisonBase
import app.moneta.core.model.tag.TagId

internal data class CategoriesParams(
    val base: ComparisonBase,
    val tagId: TagId?,
)
