/*
 * Renders one filter chip for the person at index i, showing that person's name and selected
 * state. A click calls selectPerson on the view model with that person's id, through
 * SelectPersonAction.
 */
package app.moneta.feature.operations.entry.debt

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import app.moneta.core.designsystem.component.MtFilterChip

/** One filter chip per person in the picker row. */
internal class PersonChipItem(
    private val items: List<PersonChipUi>,
    private val viewModel: DebtEntryViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val person = items[i]
        // The click action is remembered per view model and person, so recompositions reuse it
        // until either one changes.
        MtFilterChip(
            selected = person.selected,
            onClick = remember(viewModel, person) { SelectPersonAction(viewModel, person) },
            text = person.name,
            testTag = "person",
        )
    }
}
