/*
 * Immutable snapshot of the categories screen, which starts loading on the Expenses segment with
 * nothing expanded, the archive closed and every list empty.
 */
package app.moneta.feature.categories.state

import androidx.compose.runtime.Immutable
import app.moneta.core.model.category.CategoryId
import app.moneta.feature.categories.logic.CategoryChild
import app.moneta.feature.categories.logic.CategoryGroup
import app.moneta.feature.categories.logic.CategorySegment

/**
 * Marks the class stable for Compose despite its List and Set fields, so an unchanged state can be
 * skipped on recomposition.
 */
@Immutable
data class CategoriesState(
    val isLoading: Boolean = true,
    val segment: CategorySegment = CategorySegment.Expenses,
    val groups: List<CategoryGroup> = emptyList(),
    val archived: List<CategoryChild> = emptyList(),
    val expanded: Set<CategoryId> = emptySet(),
    val archiveOpen: Boolean = false,
    val tags: List<TagEntry> = emptyList(),
)
