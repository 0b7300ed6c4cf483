/*
 * Callback bound to one planned row UI item: calling it hands that row's occurrence key to onSkip.
 */
package app.moneta.feature.accounts.card

import app.moneta.core.designsystem.mapping.PlannedRowUi
import app.moneta.core.model.recurring.OccurrenceKey

internal class SkipOccurrenceAction(
    private val onSkip: (OccurrenceKey) -> Unit,
    private val row: PlannedRowUi,
) : () -> Unit {
    override fun invoke() {
        onSkip(row.key)
    }
}
