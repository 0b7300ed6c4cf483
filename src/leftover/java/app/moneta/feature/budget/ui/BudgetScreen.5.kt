/*
 * Shows one budget month as a lazily built list: a totals header, then one clickable row per
 * envelope group, plus a standalone row for adding a category. MonthContent turns a tap on a group
 * row into a call to onSelectCategory with that group's category id, while NewCategoryRow just
 * forwards its tap to the caller.
 */
package app.moneta.feature.budget.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.Spacing
import app.moneta.core.model.category.CategoryId
import app.moneta.feature.budget.state.BudgetUiState
import app.moneta.feature.budget.state.EnvelopeGroupUi
import app.moneta.feature.budget.state.EnvelopeUi

@Composable
private fun MonthContent(
    ready: BudgetUiState.Ready,
    groups: List<EnvelopeGroupUi>,
    allEnvelopes: List<EnvelopeUi>,
    title: String,
    onSelectCategory: (CategoryId) -> Unit
) {
    LazyColumn {
        // The header has a fixed key, but the group rows get no key, so Compose tracks them by
        // position. Totals is given every envelope, not the groups, together with the ready
        // state's before-start flag.
        item(key = "totals") { Totals(allEnvelopes, title, ready.isBeforeStart) }
        items(groups) { group ->
            EnvelopeGroupRow(
                group = group,
                onClick = { onSelectCategory(group.categoryId) }
            )
        }
    }
}

@Composable
fun NewCategoryRow(onClick: () -> Unit) {
    // Read once so the icon and label share the same tint.
    val primary = MonetaTheme.colors.primary
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = Spacing.space4),
        horizontalArrangement = Arrangement.spacedBy(Spacing.space3),
        verticalAlignment = Alignment.CenterVertically
    ) {
        MtIcon("add", tint = primary)
        Text(
            "Новая категория",
            color = primary,
            style = MonetaTheme.typography.labelLarge
        )
    }
}
