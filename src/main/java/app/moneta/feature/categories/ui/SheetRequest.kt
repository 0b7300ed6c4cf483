/*
 * Pairs an optional parent category id with a category kind as one value.
 */
package app.moneta.feature.categories.ui

import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.category.CategoryKind

internal data class SheetRequest(val parent: CategoryId?, val kind: CategoryKind)
