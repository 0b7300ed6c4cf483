/*
 * Renders one tag row of a lazy list, chosen by index from a list fixed at construction. The row
 * is marked selected when the tag's id is in the current state's selectedIds. A click sends a
 * ToggleSelect intent for that tag to the view model.
 */
package app.moneta.feature.operations.picker

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import app.moneta.core.designsystem.format.ruPlural
import app.moneta.feature.operations.picker.logic.TagItem

internal class TagPickerRowContent(
    private val items: List<TagItem>,
    private val viewModel: TagPickerViewModel,
    private val state: State<TagPickerState>,
    private val colors: ColorScheme,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Reading state.value here lets the row recompose whenever the selected set changes.
        val selected = item.id in state.value.selectedIds
        // The lambda is remembered per viewModel and item, so recompositions reuse one instance
        // until either changes.
        val onClick = remember(viewModel, item) {
            {
                viewModel.intent(TagPickIntent.ToggleSelect(item.id))
            }
        }
        // The subtitle is the tag's operation count plus the word form ruPlural picks for that
        // count.
        PickRow(
            onClick = onClick,
            leading = { TagIconSlot(item) },
            title = null,
            subtitle = "${item.count} ${ruPlural(item.count, "операция", "операции", "операций")}",
            trailing = { TagTrailingSlot(selected, colors) },
        )
    }
}
