/*
 * Renders one payee row of a lazy list by index, taking today's date from the current UI state and
 * turning a tap into a PayeePick through the view model.
 */
package app.moneta.feature.operations.picker

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import app.moneta.feature.operations.picker.logic.PayeeItem

private class PayeeItemContent(
    private val items: List<PayeeItem>,
    private val onPick: (PayeePick) -> Unit,
    private val viewModel: PayeePickerViewModel,
    private val state: State<PayeePickerUiState>,
) {
    /** Строка получателя в списке; нажатие выбирает получателя. */
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val item = items[index]
        // Reading state.value during composition ties this row to the state, so the row recomposes
        // when the state changes.
        val snapshot = state.value
        val onClick = { onPick(viewModel.pickOf(item)) }
        PayeeRow(item, snapshot.today, onClick)
    }
}
