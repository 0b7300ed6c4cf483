/*
 * Immutable UI state of the tag picker; the defaults describe the first screen, which is loading
 * with an empty query and no selection.
 */
package app.moneta.feature.operations.picker

import app.moneta.core.model.tag.TagId
import app.moneta.feature.operations.picker.logic.TagItem

data class TagPickerState(
    val isLoading: Boolean = true,
    val query: String = "",
    val selected: List<TagItem> = emptyList(),
    val items: List<TagItem> = emptyList(),
    val selectedIds: Set<TagId> = emptySet(),
    /**
     * «Создать» — имя нового тега.
     */
    val createName: String? = null,
)
