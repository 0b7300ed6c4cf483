package app.moneta.core.designsystem.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.moneta.core.designsystem.theme.Spacing

// Lays out category items in rows of four and ends the list with a button that shows all categories.
@Composable
fun CategoryPicker(
    items: List<CategoryPickerItem>,
    selectedKey: String?,
    onSelect: (CategoryPickerItem) -> Unit,
    onShowAll: () -> Unit,
    modifier: Modifier = Modifier,
    allLabel: String = "Все",
    maxItems: Int = 7,
) {
    // A trailing null entry stands for the "show all" button.
    val visibleItems: List<CategoryPickerItem?> = items.take(maxItems) + null
    // selectableGroup marks the buttons as one selection group for accessibility services.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .selectableGroup(),
        verticalArrangement = Arrangement.spacedBy(Spacing.space3),
    ) {
        // With the default seven items plus the button, this gives two full rows of four. An empty
        // list still yields one row that holds only the button, and a negative maxItems makes take
        // throw.
        visibleItems.chunked(4).forEach { rowItems ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(Spacing.space1),
                verticalAlignment = Alignment.Top,
            ) {
                rowItems.forEach { item ->
                    if (item == null) {
                        MoreCategoryButton(
                            label = allLabel,
                            onClick = onShowAll,
                            modifier = Modifier.weight(1f),
                        )
                    } else {
                        CategoryButton(
                            name = item.name,
                            icon = item.icon,
                            color = item.color,
                            selected = item.key == selectedKey,
                            onClick = { onSelect(item) },
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
                // Fill the remaining cells so every row keeps four equal columns.
                repeat(4 - rowItems.size) {
                    // Equal weights keep a short last row aligned with the full rows above it.
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}
