/*
 * Renders a scrollable breakdown of a Ready budget's expected income: a month title, an
 * explanatory note, one tappable row per expected entry, the expected sum, the free amount after
 * it and an optional shortfall alert. All text comes from the formatting functions in
 * ExpectedText. Taps go back through the two callbacks. The sheet keeps no state of its own beyond
 * its scroll position.
 */
package app.moneta.feature.budget.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.moneta.core.designsystem.component.AmountKind
import app.moneta.core.designsystem.component.BreakdownAlert
import app.moneta.core.designsystem.component.BreakdownSheet
import app.moneta.core.designsystem.component.PlannedOperationRow
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.Spacing
import app.moneta.core.designsystem.format.RuDates
import app.moneta.core.model.operation.OperationId
import app.moneta.core.model.recurring.RecurringOperationId
import app.moneta.feature.budget.state.BudgetUiState
import app.moneta.feature.budget.state.ExpectedVerdict
import kotlinx.datetime.LocalDate

/**
 * Sheet listing the planned incomes still expected this month, with their
 * total, the free amount after them and a shortfall alert when they don't
 * cover the overspend. Renders nothing without an expectation or a free figure.
 */
@Composable
fun ExpectedSheet(
    state: BudgetUiState.Ready,
    onOpenOperation: (OperationId) -> Unit,
    onPostRecurring: (RecurringOperationId, LocalDate) -> Unit = { _, _ -> },
) {
    val expected = state.expected ?: return
    // free.total is the starting figure that FreeAfterLine sets beside expected.freeAfter, so the
    // sheet cannot be drawn without it.
    val free = state.free ?: return
    val colors = MonetaTheme.colors
    BreakdownSheet(
        modifier = Modifier.verticalScroll(rememberScrollState()),
    ) {
        Text(
            expectedSheetTitle(state.month),
            modifier = Modifier.padding(horizontal = Spacing.space4),
            color = colors.onSurface,
            style = MonetaTheme.typography.titleMedium,
        )
        // The note says these incomes join the free amount only on the day they arrive and are
        // shown for reference until then.
        Text(
            "Запланированные доходы на бюджетные счета. В «Свободные» " +
                "попадут в день поступления — до того только справочно.",
            modifier = Modifier.padding(
                start = Spacing.space4,
                end = Spacing.space4,
                top = Spacing.space1,
                bottom = Spacing.space2,
            ),
            color = colors.onSurfaceVariant,
            style = MonetaTheme.typography.bodySmall,
        )
        for (row in expected.rows) {
            // Overdue rows show OVERDUE_BADGE in the date slot, so expectedRowSubtitle moves their
            // date into the subtitle. With onSkip and onPost set to null, the row offers only the
            // tap.
            PlannedOperationRow(
                title = row.title,
                subtitle = expectedRowSubtitle(row),
                icon = row.icon,
                badge = if (row.overdue) OVERDUE_BADGE else RuDates.dayMonthShort(row.date),
                amount = row.amount,
                onClick = {
                    val recurringId = row.recurringId
                    val operationId = row.operationId
                    // A recurring row is posted; a one-off row opens its operation.
                    when {
                        // recurringId is checked first, so a row carrying both ids is posted, not
                        // opened. A row with neither id ignores the tap. Because onPostRecurring
                        // defaults to a no-op, recurring rows do nothing when a caller leaves it
                        // out.
                        recurringId != null ->
                            onPostRecurring(recurringId, row.date)
                        operationId != null ->
                            onOpenOperation(operationId)
                    }
                },
                onSkip = null,
                onPost = null,
                amountKind = AmountKind.Income,
            )
        }
        ExpectedSum("Ожидается", expected.total)
        // An alert follows only for an ExpectedVerdict.Short verdict, whose left amount
        // expectedShortAlert formats with an automatic sign. A Covers or null verdict adds
        // nothing.
        FreeAfterLine(free.total, expected.freeAfter)
        (expected.verdict as? ExpectedVerdict.Short)?.let { verdict ->
            BreakdownAlert(
                expectedShortAlert(verdict.left),
                Modifier.padding(top = Spacing.space3),
            )
        }
    }
}
