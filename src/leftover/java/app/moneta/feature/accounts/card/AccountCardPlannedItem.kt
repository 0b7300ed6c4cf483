/*
 * Renders the planned row at a given index, choosing the layout by row kind. Future rows open
 * through the operation callback and never offer skip or post. Recurring rows open through the
 * occurrence callback and get skip and post actions only when the occurrence is actionable. Each
 * callback is wrapped with its row or occurrence and remembered, so it stays the same object until
 * its keys change.
 */
package app.moneta.feature.accounts.card

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.moneta.core.designsystem.component.PlannedOperationRow
import app.moneta.core.designsystem.component.getIconName

private class AccountCardPlannedItem(
    private val items: List<AccountPlannedRow>,
    private val onOpenOperation: (Long) -> Unit,
    private val onOpenOccurrence: (PlannedOccurrence) -> Unit,
    private val onSkip: (PlannedOccurrence) -> Unit,
    private val onPost: (PlannedOccurrence) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        when (val row = items[i]) {
            is AccountPlannedRow.Future -> {
                val title = row.row.title
                val subtitle = row.row.subtitle
                // Future rows carry an avatar object that is converted to an icon name here,
                // whereas Recurring occurrences already hold one in icon.
                val avatarName = row.row.avatar.getIconName()
                val badge = row.badge
                val amount = row.row.amount
                val amountKind = row.row.amountKind
                // Keyed on the whole Future row, so a changed row yields a new click wrapper.
                val onClick = remember(onOpenOperation, row) {
                    OpenPlannedOperation(onOpenOperation, row)
                }
                PlannedOperationRow(
                    title = title,
                    subtitle = subtitle,
                    avatarName = avatarName,
                    badge = badge,
                    amount = amount,
                    onClick = onClick,
                    onSkip = null,
                    onPost = null,
                    amountKind = amountKind,
                )
            }
            is AccountPlannedRow.Recurring -> {
                val occurrence = row.row
                val title = occurrence.title
                val subtitle = occurrence.subtitle
                val avatarName = occurrence.icon
                val badge = occurrence.badge
                val amount = occurrence.amount
                val amountKind = occurrence.amountKind
                val onClick = remember(onOpenOccurrence, row) {
                    OpenPlannedOccurrence(onOpenOccurrence, row)
                }
                // A non-actionable occurrence gets null actions, the same as a Future row, and the
                // skip wrapper is remembered against the occurrence rather than the whole row.
                val onSkipCallback = if (occurrence.actionable) {
                    remember(onSkip, occurrence) {
                        SkipPlannedOccurrence(onSkip, occurrence)
                    }
                } else {
                    null
                }
                // Post follows the same actionable rule as skip, so both actions appear together
                // or neither does.
                val onPostCallback = if (occurrence.actionable) {
                    remember(onPost, occurrence) {
                        PostPlannedOccurrence(onPost, occurrence)
                    }
                } else {
                    null
                }
                PlannedOperationRow(
                    title = title,
                    subtitle = subtitle,
                    avatarName = avatarName,
                    badge = badge,
                    amount = amount,
                    onClick = onClick,
                    onSkip = onSkipCallback,
                    onPost = onPostCallback,
                    amountKind = amountKind,
                )
            }
        }
    }
}
