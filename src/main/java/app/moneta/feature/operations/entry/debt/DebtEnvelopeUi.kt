package app.moneta.feature.operations.entry.debt

import app.moneta.core.designsystem.component.CategoryPickerItem
import app.moneta.core.model.category.CategoryId

/** Category picker state of the debt entry. */
data class DebtEnvelopeUi(
    val items: List<CategoryPickerItem>,
    val selectedKey: String,
    val selectedId: CategoryId?,
)
