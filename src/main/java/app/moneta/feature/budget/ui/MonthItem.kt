/*
 * Draws one envelope row of a lazy list from its index. invoke looks up the EnvelopeUi, works out
 * the amount to show, picks a caption that fits the measured width and draws an EnvelopeRow. The
 * chevron is shown only when state.canEdit is false.
 */
package app.moneta.feature.budget.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.moneta.core.designsystem.component.EnvelopeRow
import app.moneta.core.model.category.CategoryId
import app.moneta.feature.budget.state.BudgetUiState
import app.moneta.feature.budget.state.EnvelopeUi

/**
 * Строка конверта в ленивой колонке. Без доступного остатка сумма считается
 * как распределённое плюс движение; подпись подбирается по ширине строки.
 */
class MonthItem(
    private val items: List<EnvelopeUi>,
    private val state: BudgetUiState.Ready,
    private val onOpenEnvelope: (CategoryId) -> Unit,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or this throws.
        val ui = items[index]
        // Example: with available null, allocated 5000 and activity -1200, sum is 3800. A non-null
        // available total is used even when it is zero.
        val sum = ui.available?.total ?: ui.allocated.total.plus(ui.activity.total)
        // maxWidth is the width this row is actually given, so the caption choice follows the
        // layout.
        BoxWithConstraints {
            val caption = fittingCaption(
                variants = envelopeCaptionVariants(ui),
                available = sum,
                rowWidth = maxWidth,
                chevron = !state.canEdit,
            )
            // The same sum and chevron flag go to both the caption picker and the row.
            EnvelopeRow(
                name = ui.name,
                icon = ui.visual.icon,
                color = ui.visual.color,
                caption = caption,
                available = sum,
                onClick = { onOpenEnvelope(ui.categoryId) },
                note = envelopeNote(ui),
                chevron = !state.canEdit,
            )
        }
    }
}
